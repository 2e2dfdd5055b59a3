/*
 * Runs a two-step self-service book return on top of a barcode capture screen. isScanTerminal
 * decides what each decoded code means. First a terminal QR code is looked up with getPreAddress.
 * After that succeeds, each book barcode is sent to returnBook together with the terminal code
 * stored in AppUtility. Every result dialog restarts scanning through initScanner. The success
 * dialog lets the user either return another book at the same terminal or start again from step 1.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.renlavan.mylib.R;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.zxing.camera.CaptureActivity;

import org.json.JSONException;

public class PreReturnBookActivity extends CaptureActivity implements View.OnClickListener,ApiHelper.OnApiCallback{
	
	private LinearLayout layoutPrePayBook;
	private LinearLayout layoutReturnBook;
	private LinearLayout layoutPrePayBookButton;
	private LinearLayout btnBack;
	private Button btnCancel;
	private TextView textTitle;
	public TextView textScanTitle;
	private TextView textTerminalResult;
	AlertDialog.Builder builder;
	private AlertDialog dialog;
	/**
	 * True means the next scan is a terminal code and false means a book barcode. It becomes false
	 * only after a successful terminal lookup, and the dialog's back button sets it to true again.
	 */
	private boolean isScanTerminal = true;
	private ApiHelper apihelper = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up after super.onCreate, so the layout that holds them must be in place
		// by then.
		super.onCreate(savedInstanceState);
		initView();
		setListener();
	}
	
	private void initView(){
		getActionBar().hide();
		apihelper = new ApiHelper(this, this,findViewById(R.id.progressbar));
		layoutPrePayBook = (LinearLayout) findViewById(R.id.layout_pre_pay_book);
		layoutReturnBook = (LinearLayout) findViewById(R.id.layout_pre_return_book);
		layoutPrePayBookButton = (LinearLayout)findViewById(R.id.layout_pre_pay_book_button);
		// The screen holds both pre-pay and return sections; only the return section and its
		// cancel button are shown here.
		layoutPrePayBook.setVisibility(View.GONE);
		layoutPrePayBookButton.setVisibility(View.GONE);
		layoutReturnBook.setVisibility(View.VISIBLE);
		btnCancel = (Button) findViewById(R.id.btn_return_cancel_scan);
		btnCancel.setVisibility(View.VISIBLE);
		textTitle = (TextView) findViewById(R.id.text_title);
		textScanTitle = (TextView) findViewById(R.id.scan_title);
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		textTerminalResult = (TextView) findViewById(R.id.text_return_terminal_success);
		textTitle.setText("自助还书");
		textScanTitle.setText("1.请扫描终端机上的二维码");
	}
	
	private void setListener(){
		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return_cancel_scan:
			finish();
			
			break;
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds a new success dialog on each call and keeps it in dialog so the button handlers can
	 * dismiss it.
	 */
	private void showDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.fragment_pre_return_book_success, null);
		Button btnBack = (Button) view.findViewById(R.id.btn_dialog_back);
		Button btnReturn = (Button) view.findViewById(R.id.btn_dialog_return_book);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Going back resets the flow to step 1, so the next scan is treated as a terminal
				// code.
				textScanTitle.setText("1.请扫描终端机上的二维码");
				isScanTerminal = true;
				initScanner();
			}
		});
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isScanTerminal stays false, so the next barcode is returned at the same
				// terminal.
				dialog.dismiss();
				initScanner();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}
	

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		   Log.e("handleDecode", result.getText());
		   try {
			if(isScanTerminal){
				apihelper.getPreAddress(result.getText());
			}else {
				// Depends on the address stored by the earlier successful terminal lookup.
				apihelper.returnBook(result.getText(), AppUtility.getPreAddress().getPreCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		   
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		if(handle==ApiHelper.HANDLE_PERADDRESS_INFO){
			if(success==1){
				// On success the terminal name is shown and the flow moves to step 2, scanning
				// books.
				textTerminalResult.setText(AppUtility.getPreAddress().getPreName());
				textTerminalResult.setVisibility(View.VISIBLE);
				textScanTitle.setText("2.请扫描图书上的条码号");
				isScanTerminal = false;
				new AlertDialog.Builder(PreReturnBookActivity.this)
				.setTitle("自助还书").setMessage("扫描成功,请扫描图书上的条码号")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Scanning resumes only once the user confirms the dialog.
						initScanner();
					}
				}).show();
			}else{
				// On failure isScanTerminal stays true, so the next scan is again taken as a
				// terminal code.
				new AlertDialog.Builder(PreReturnBookActivity.this)
				.setTitle("自助还书").setMessage("自助还书点扫描失败，"+message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initScanner();
					}
				}).show();
			}
		}
		if(handle==ApiHelper.HANDLE_RETURN_BOOK){
			if(success==1){
				// A successful return opens the choice dialog instead of a plain message.
				showDialog();
			}else{
				// On failure the flow stays at the book step, so the user can scan the barcode
				// again.
				new AlertDialog.Builder(PreReturnBookActivity.this)
				.setTitle("自助还书").setMessage("自助还书失败，"+message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initScanner();
					}
				}).show();
			}
		}
	}
	
	
}
