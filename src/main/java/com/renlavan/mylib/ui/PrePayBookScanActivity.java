/*
 * Scans a barcode with the inherited capture screen and looks up the decoded text as an ISBN
 * through ApiHelper. handleDecode starts the lookup, and onApiReturn either opens the scan-result
 * screen on success or shows the server message. The search button opens the same result screen
 * directly, without scanning.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.renlavan.mylib.R;
import com.renlavan.mylib.util.ApiHelper;
import com.zxing.camera.CaptureActivity;

import org.json.JSONException;

public class PrePayBookScanActivity extends CaptureActivity implements ApiHelper.OnApiCallback{

	private ApiHelper apiHelper;
	private LinearLayout btnBack;
    private TextView textTitle;
    public Button btnSearch;
    public TextView textScanFail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	//初始化视图
	private void initView(){
		getActionBar().hide();
		apiHelper=new ApiHelper(this,this,findViewById(R.id.progressbar));
		btnBack=(LinearLayout) findViewById(R.id.btn_back);
		textTitle=(TextView) findViewById(R.id.text_title);
		textScanFail=(TextView) findViewById(R.id.text_scan_fail_msg);
		btnSearch=(Button) findViewById(R.id.btn_search);
		textTitle.setText("你选书我买单");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PrePayBookScanActivity.this,PrePayBookStoreScanResultActivity.class);
				startActivity(intent);
			}
		});
	}
	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		super.handleDecode(result, barcode);
		String resultString = result.getText();
		// An empty decoded string only shows a toast, and no lookup is sent.
		if (resultString.equals(""))
			Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
		else {
			try {
				apiHelper.queryPay4UBookByIsbn(resultString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onApiReturn(int handle, int success, String message) {
		switch (handle) {
		case ApiHelper.HANDLE_PAY4U_QUERY_ISBN:
			// Only a success value of exactly 1 opens the result screen, and this intent carries
			// no extras.
			if (success==1) {
				Intent intent=new Intent(this,PrePayBookStoreScanResultActivity.class);
				startActivity(intent);
			}
			else
				new AlertDialog.Builder(this).setTitle("你选书，我买单").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Once the failure message is acknowledged, the inherited initScanner is
						// called again.
						initScanner();
					}
				}).show();
			break;
		}
	}
}
