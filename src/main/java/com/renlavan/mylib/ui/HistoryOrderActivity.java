/*
 * Hosts a HistoryOrderFragment in a single container and hands a result back to MainActivity. init
 * shows the Up button, sets the layout, and then calls doSwitch(0), which replaces the container
 * with a new fragment. finishActivity copies the incoming "request.code" extra into the result
 * intent, so the caller receives the same code it sent.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.util.AppUtility;

public class HistoryOrderActivity extends MyActivity {

	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	private PQuery aq;

	private int prefRegister = 0;
	int pos = 0;

	@Override
	protected void init(Bundle savedInstanceState){

		setupActionBar();

		setContentView(getContainerView());

		// Index 0 is the only index that puts a fragment in the container.
		doSwitch(0);
	}

	@Override
	protected int getContainerView(){
		return R.layout.activity_n_login;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Only case 0 replaces the container, using a fade. Any other index begins a transaction but
	 * changes nothing.
	 */
	private void doSwitch(int index) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		switch (index){
			case 0:
				Fragment loginFra = new HistoryOrderFragment();

				fragmentTransaction.replace(R.id.container,loginFra);

				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();

				break;
			default:
				break;
		}
	}

    @Override
    public void finishActivity(int result){
		// An explicit intent aimed at MainActivity carries the result back.
		Intent output = new Intent(this, MainActivity.class);
		Intent input = this.getIntent();
		if (input != null){
    	// If the extra is absent, 0 is returned as the code.
    	int code =  input.getIntExtra("request.code", 0);
    	output.putExtra("request.code", code);
		}
    	this.setResult(result, output);
    	finish();
    }

	public void onNext(){
		// pos is incremented before the call, so the first onNext passes 1.
		doSwitch(++pos);
	}

	public void onCancel(){
		// The stored account is cleared before the activity reports RESULT_LOGIN_FAILED.
		AppUtility.clearAccount();
		finishActivity(Constants.RESULT_LOGIN_FAILED);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
        		// Up calls finish directly, so no result intent or request code is set on this
        		// path.
        		finish();
            	break;
            default:
            	retval = super.onOptionsItemSelected(item);
            	break;
        }
        return retval;
    }

	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
