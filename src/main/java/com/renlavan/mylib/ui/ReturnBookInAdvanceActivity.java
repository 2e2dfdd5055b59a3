/*
 * Hosts a two-step flow for returning books in advance: it starts on a logistics fragment, and
 * doSwitch replaces it with the return-book fragment. Static fields share this activity, a code,
 * an address and a login flag with other classes. returnOut clears the code, address and login
 * flag when the user leaves through back or the home button. openCamera starts
 * PreReturnBookActivity for a result, and its "result" extra goes to the logistics fragment
 * according to the request code.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.renlavan.mylib.R;
import com.renlavan.mylib.data.PreAddress;

public class ReturnBookInAdvanceActivity extends Activity {

	public static ReturnBookInAdvanceActivity myact = null;
	public static String preCode = null;
	public static PreAddress preaddress = null;
	public static boolean isLogin = false;

	private FragmentPreLogistics logisFra = null;
	private FragmentPreReturnbook returnBookFra = null;

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_return);

		initData();
		// Added only on first creation; after recreation the manager restores the fragment, and
		// logisFra stays null.
		if (savedInstanceState == null) {
			logisFra = new FragmentPreLogistics();
			getFragmentManager().beginTransaction()
					.add(R.id.container, logisFra).commit();
		}
	}

	void initData() {
		myact = this;
		preaddress = new PreAddress();
	}

	void returnOut() {
		preCode = null;
		preaddress = null;
		isLogin = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Shared state is cleared before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnOut();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Codes 0 and 1 both fade to the return-book fragment; other codes change nothing. logisFra is
	 * cleared, so later scan results are not passed on.
	 */
	void doSwitch(int i) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		switch (i) {
		case 0:
		case 1:
			logisFra = null;
			returnBookFra = new FragmentPreReturnbook();
			fragmentTransaction.replace(R.id.container, returnBookFra);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
			break;
		}
	}

	public void openCamera(final int rCode) {
		Intent openCameraIntent = new Intent(ReturnBookInAdvanceActivity.this,
				PreReturnBookActivity.class);

		startActivityForResult(openCameraIntent, rCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			// Code 0 goes to setScanResult and code 1 to setScanResultReturnBook, each only while
			// the logistics fragment is held.
			if (requestCode == 0 && logisFra != null) {

				logisFra.setScanResult(scanResult);
			}
			if (requestCode == 1 && logisFra != null) {
				logisFra.setScanResultReturnBook(scanResult);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnOut();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

}
