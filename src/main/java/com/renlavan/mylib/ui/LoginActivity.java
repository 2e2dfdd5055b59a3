/*
 * Hosts the sign-in flow as a series of fragments swapped into R.id.container. pos indexes the
 * steps: 0 login, 1 agreements, 2 verification, 3 address picking for registration. Each onNext
 * call advances one step, and pos survives recreation through the saved state. finishActivity
 * returns the result to the caller with its "request.code" echoed back. Both Back and Up ask
 * MainActivity.mainact to log out.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.util.AppUtility;

/**
 * Activity hosting the login and registration steps.
 */
public class LoginActivity extends FragmentActivity {

	private PQuery aq;
	private int prefRegister = 0;
    public static final String EXTRA_EMAIL =
            "com.example.android.authenticatordemo.extra.EMAIL";
    
    /**
     * Index of the step currently shown; doSwitch uses it as the fragment to show.
     */
    int pos = 0;
    /** The code that the verification step accepted; the address step sends it with the registration. */
    String vCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        setContentView(R.layout.activity_n_login);
        aq  = new PQuery(this);
        // A recreated screen keeps the step that the fragment manager restores, and its index.
        if (savedInstanceState == null)
    	doSwitch(0);
        else
        	pos = savedInstanceState.getInt("pos");
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving pos lets onCreate restore the index without rebuilding the fragment.
        outState.putInt("pos", pos);
    }
    /**
     * Each case replaces the container's fragment with a fade; an index outside 0 to 3 commits
     * nothing.
     */
    private void doSwitch(int index) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		switch (index) {		
		case 0://login
			Fragment loginFra = new LoginFragment();
        	fragmentTransaction.replace(R.id.container, loginFra);
        	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        	fragmentTransaction.commit();
			break;			
		case 1:
			Fragment agreeFra = new AgreementsFragment();
        	fragmentTransaction.replace(R.id.container, agreeFra);
        	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        	fragmentTransaction.commit();
			break;
		case 2:
			Fragment verFra = new VerificationFragment();
	       	fragmentTransaction.replace(R.id.container, verFra);
	       	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	       	fragmentTransaction.commit();
			break;	
		case 3:
			Fragment pickFra = new PickAddressFragment();
			// The address step gets the register flag and the accepted code; vCode is still null
			// if no code was set.
			Bundle bundle = new Bundle();  
	        bundle.putString("flag", "register");  
	        bundle.putString("vcode", vCode);
	        pickFra.setArguments(bundle);
	       	fragmentTransaction.replace(R.id.container, pickFra);
	       	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	       	fragmentTransaction.commit();
			break;		
		default:
			break;
		}
		
	}
    @Override
    public void finishActivity(int result){
    	Intent output = new Intent(this, MainActivity.class);
		Intent input = getIntent();		
		if(input != null){
			// A missing extra gives 0, so the caller always receives a request.code value.
			int code = input.getIntExtra("request.code", 0);
			output.putExtra("request.code", code);
		}
		setResult(result, output);
		finish();
    }
    
    public void onNext(){
    	// Pre-increment, so from pos 0 the next step shown is 1, the agreements fragment.
    	this.doSwitch(++pos);
    }
    
    public void onCancel(){
    	// The stored account is cleared before the failure result is returned.
    	AppUtility.clearAccount();
    	finishActivity(Constants.RESULT_LOGIN_FAILED);
    }
	/**
     * Shows the Up button in the action bar.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// Logout is requested, then the superclass handles Back normally.
    		MainActivity.mainact.performLogout();
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up logs out and finishes without setting a result.
        	MainActivity.mainact.performLogout();
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
