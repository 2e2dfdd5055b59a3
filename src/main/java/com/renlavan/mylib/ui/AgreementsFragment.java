/*
 * Shows the agreement layout and forwards its two buttons to the host LoginActivity, which must be
 * this fragment's activity.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavan.mylib.R;

/**
 * Step 1 of LoginActivity: the reader's agreement. Agree goes on to the mobile verification,
 * disagree cancels the registration.
 */
public class AgreementsFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_agreements, container, false);
		view.findViewById(R.id.button_agree).setOnClickListener(this);
		view.findViewById(R.id.button_disagree).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		LoginActivity host = (LoginActivity) getActivity();
		// Any view other than agree counts as disagree; only the two buttons get this listener.
		if (view.getId() == R.id.button_agree) {
			host.onNext();
		} else {
			host.onCancel();
		}
	}
}
