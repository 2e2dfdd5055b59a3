/*
 * Shows the pay-for-you book entry screen. Setup asks the server for the rules text and wires the
 * back, in-store and online buttons. The in-store button opens PrePayBookScanActivity at once. The
 * online button first queries online books and opens PrePayBookOnLineActivity only from
 * onApiReturn, when that query succeeds. A successful rules reply fills the rules view.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import org.json.JSONException;

public class PrePayBookMainActivity extends MyActivity implements View.OnClickListener, ApiHelper.OnApiCallback{
	private LinearLayout btnBack;
	private TextView textTitle;
	private TextView rules;

	private Button btnPrePayBookStore;
	private Button btnOnLine;
	private ApiHelper apiHelper;

	private void initView() {
        getActionBar().hide();
        // This activity is the callback, so both queries report back through onApiReturn, and the
        // helper gets the progress bar view.
        apiHelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
        try {
			// The rules request goes out before the views are found. onApiReturn 168 writes into
			// rules, which is assigned below.
			apiHelper.queryPay4URule();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		textTitle = (TextView) findViewById(R.id.text_title);
		rules = (TextView) findViewById(R.id.rules);
		btnPrePayBookStore = (Button) findViewById(R.id.btn_at_book_store);
		btnOnLine = (Button) findViewById(R.id.btn_online_select_book);
		textTitle.setText("你选书我买单");
	}
	private void setListener(){
		btnBack.setOnClickListener(this);
		btnPrePayBookStore.setOnClickListener(this);
		btnOnLine.setOnClickListener(this);
	}

	private void btnInBookStore(){
		Intent intent = new Intent(this, PrePayBookScanActivity.class);
		startActivity(intent);
	}
	private void btnOnlineLibrary(){
		try {
			// No screen opens here. The online activity starts only when this query's reply
			// succeeds.
			apiHelper.queryPay4UOnlineBook(0,4);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_pre_pay_book_main;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_at_book_store:
				btnInBookStore();
				break;
			case R.id.btn_online_select_book:
				btnOnlineLibrary();
				break;
			case R.id.btn_back:
				this.finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout must be set before initView, because its findViewById calls search this
		// content view.
		setContentView(getContainerView());
		initView();
		setListener();
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// 158: online book list loaded, 168: rules loaded
		if(handle==ApiHelper.HANDLE_PAY4U_ONLINE_QUERY){
			// A failed query leaves the user on this screen with no message.
			if(success==1) {
				Intent intent = new Intent(this, PrePayBookOnLineActivity.class);
				startActivity(intent);
			}
		}
		if(handle==ApiHelper.HANDLE_PAY4U_RULE){
			if(success==1) {
				// The text comes from AppUtility.getPayBooks(), not from the message argument.
				rules.setText(AppUtility.getPayBooks().getRules());
			}
		}
	}
}
