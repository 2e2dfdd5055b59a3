/*
 * Shows a book passed in the "data" extra and lets the user look up another book by typed ISBN, go
 * back to scanning, or reserve this book. initView binds the views, fills them through initData
 * and wires the buttons. Lookups and reservations go through ApiHelper, and their replies arrive
 * in onApiReturn. A successful ISBN lookup replaces this screen with the scan-result screen, while
 * failures and reservation replies appear as dialogs.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Pay4UBook;
import com.renlavan.mylib.util.ApiHelper;

import org.json.JSONException;

public class PrePayBookScanDetailsActivity extends MyActivity implements ApiHelper.OnApiCallback{
	private LinearLayout btnBack;
	// 搜索
	private EditText editSearch;
	private ImageView btnSearch;
	private LinearLayout btnScanner;
	private ImageView imageBook;
	private TextView textBookName;
	private TextView textBookAuther;
	private TextView textBookSBN;
	private TextView textBorrowNumber;
	private Button btnBorrow;
	private LinearLayout layoutBookDis;
	private TextView textBookDis;
	//网络连接助手
	private ApiHelper apiHelper;
	private Pay4UBook pay4Book;

	// 初始化视图
	private void initView() {
		getActionBar().hide();
		apiHelper=new ApiHelper(this,this,findViewById(R.id.progressbar));
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		editSearch = (EditText) findViewById(R.id.edit_search_pre_book);
		btnSearch = (ImageView) findViewById(R.id.btn_search);
		btnScanner = (LinearLayout) findViewById(R.id.btn_menu_scanner);
		imageBook = (ImageView) findViewById(R.id.image_pre_pay_book_item);
		textBookName = (TextView) findViewById(R.id.text_pre_pay_book_name_item);
		textBookAuther = (TextView) findViewById(R.id.text_pre_pay_book_auther_item);
		textBookSBN = (TextView) findViewById(R.id.text_pre_pay_book_sbn_item);
		textBorrowNumber = (TextView) findViewById(R.id.text_pre_pay_book_borrow_number);
		btnBorrow = (Button) findViewById(R.id.btn_borrow);
		layoutBookDis = (LinearLayout) findViewById(R.id.layout_book_dis);
		textBookDis = (TextView) findViewById(R.id.text_book_dis);
		initData();
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String isbn=editSearch.getText().toString();
					// A blank or whitespace-only entry sends no request; otherwise the untrimmed
					// text is sent.
					if (isbn!=null&&!isbn.trim().equals("")) 
						apiHelper.queryPay4UBookByIsbn(isbn);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		btnScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						PrePayBookScanDetailsActivity.this,
						PrePayBookScanActivity.class);
				// CLEAR_TOP clears any activities above an existing scan activity in the task and
				// reuses it, and this screen then finishes itself.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		btnBorrow.setOnClickListener(new	View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// A missing book makes the button show only a toast, so onPreBook is reached
					// only with a book.
					if (pay4Book != null)
						onPreBook();
						else
							Toast.makeText(PrePayBookScanDetailsActivity.this,
									"没有选择的书目", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sends the reserve request with the whole book object; a JSONException is only printed and
	 * the user sees nothing.
	 */
	private void onPreBook(){
		if (pay4Book!=null) {
			try {
				apiHelper.queryPay4UPre(pay4Book);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void initData() {
		Intent intent = getIntent();
		// Without a "data" extra the book stays null, the views keep their defaults, and the
		// borrow button only toasts.
		if (intent != null && intent.hasExtra("data"))
			pay4Book = (Pay4UBook) intent.getSerializableExtra("data");
		if (pay4Book != null) {
			String sImage =pay4Book.getBookjpgb();
			if (sImage != null && !sImage.equals("") && sImage.startsWith("/")) {
				String imgUrl = String.format("%s/pics/htdocs/%s",
						"https://library.example", sImage);
				aq.id(R.id.image_pre_pay_book_item)
						.progress(R.id.progress).image(imgUrl, false, false);
			} else
				aq.id(R.id.image_pre_pay_book_item)
						.progress(R.id.progress).image(R.drawable.no_img);
			textBookName.setText(pay4Book.getTitle());
			textBookAuther.setText(pay4Book.getAuthor());
			textBookSBN.setText(pay4Book.getIsbn());
			int total = pay4Book.getTotal();
			int done = pay4Book.getDone();
			// Remaining is total minus done minus reserved, clamped at zero: total 3, done 2 and
			// reserved 0 show 1, and any negative result shows 0.
			int remain = total - done - pay4Book.getReservenum();
			if (remain <= 0)
				remain = 0;
			// Only the bare number is written, with no label text.
			textBorrowNumber.setText(String.valueOf(remain));
			textBookDis.setText(pay4Book.getSummary());
		}
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		initView();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_scan_book_detail;
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		switch (handle) {
		case ApiHelper.HANDLE_PAY4U_QUERY_ISBN:
			if (success==1) {
				Intent intent=new Intent(this,PrePayBookStoreScanResultActivity.class);
				startActivity(intent);
				// After a successful lookup this screen finishes, so going back from the result
				// screen does not return here.
				finish();
			}
			else
				new AlertDialog.Builder(this).setTitle("你选书，我买单").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			break;
			case ApiHelper.HANDLE_PAY4U_RESERVE_BOOK:
				// The reservation reply is shown as received, whatever the success flag, and OK
				// just closes the dialog.
				new AlertDialog.Builder(this).setTitle("你选书，我买单").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
				break;
		}
	}
}
