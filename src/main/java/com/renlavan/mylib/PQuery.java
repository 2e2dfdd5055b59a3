package com.renlavan.mylib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.AbstractAQuery;

/**
 * The app's AQuery type. Chained calls return PQuery. AbstractAQuery.create(View), used by find()
 * and parent(), builds instances by reflection through the public (View) constructor.
 */
public class PQuery extends AbstractAQuery<PQuery> {

	public PQuery(Activity act) {
		super(act);
	}

	public PQuery(Activity act, View root) {
		super(act, root);
	}

	public PQuery(View root) {
		super(root);
	}

	public PQuery(Context context) {
		super(context);
	}
}
