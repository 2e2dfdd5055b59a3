/*
 * Hosts the address picker. init sets up the layout and the Up button, then initView places a
 * PickAddressFragment into the container view. The activity's own click, API and list callbacks do
 * nothing, and finishView closes it and hands back the given result code.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Favorites;
import com.renlavan.mylib.util.ApiHelper;

public class MyAddressActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback, View.OnCreateContextMenuListener {
	ApiHelper apihelper = null;
	int postAction = 0;
	PQuery aqL = null;
	Favorites delItem = null;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Up in the action bar simply finishes, with no result set by this activity.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_n_my_address;
	}

	public void initView() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		Fragment fra = new PickAddressFragment();
		// replace removes any fragment already in the container, so calling initView again leaves
		// a single picker rather than stacking them.
		fragmentTransaction.replace(R.id.container, fra);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.commit();
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onApiReturn(int handle, int success, String text) {

	}

	/**
	 * Returns the given code to the caller with an empty intent, then closes.
	 */
	@Override
	public void finishView(int code) {
		Intent intent = new Intent();
		setResult(code, intent);
		finish();
	}
}
