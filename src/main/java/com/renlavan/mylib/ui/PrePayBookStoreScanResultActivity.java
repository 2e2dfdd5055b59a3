/*
 * Lists the books available for self-service pre-borrowing and lets the user search by ISBN, go
 * back to the scanner, open a book's details or reserve a book. initView fills ScanResultAdapter
 * from the shared pay-books list held by AppUtility. An ISBN search and a reserve tap both go
 * through ApiHelper, and the answer comes back in onApiReturn under its own handle. A successful
 * search makes the adapter re-read that same shared list and redraw. The reserve result is always
 * shown in a dialog.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Pay4UBook;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 自助借单，柜中书列表
 * @package com.renlavan.mylib.ui 
 */
public class PrePayBookStoreScanResultActivity extends MyActivity implements ApiHelper.OnApiCallback {
	
	private MyActivity act = null;
	private LinearLayout btnBack;
	private EditText editSearch;
	private ImageView btnSearch;
	private LinearLayout btnScanner;
	private ListView listScanResult;
	private ScanResultAdapter adapter;
	private ApiHelper apiHelper;
	
	/**
	 * Base query created in initView; each row rebinds it to its own view with recycle, so cover
	 * lookups and loads act on that row only.
	 */
	protected PQuery aq2 = null;
	
	
	/**
	 * Must run after setContentView, because every field here is found by id in that layout.
	 */
	private void initView(){
		getActionBar().hide();
		apiHelper = new ApiHelper(this, this,findViewById(R.id.progressbar));
		aq2=new PQuery(this);
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		editSearch = (EditText) findViewById(R.id.edit_search_pre_book);
		btnSearch = (ImageView) findViewById(R.id.btn_search);
		btnScanner = (LinearLayout)findViewById(R.id.btn_menu_scanner);
		listScanResult = (ListView) findViewById(R.id.list_scan_result);
		
		adapter = new ScanResultAdapter(this);
		listScanResult.setAdapter(adapter);
		// These are the initial rows; getCount turns a null list into zero rows.
		List<Pay4UBook> payBooks =AppUtility.getPayBooks().getItems();
		adapter.setData(payBooks);
		adapter.notifyDataSetChanged();
		setListener();
	}
	
	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					String isbn = editSearch.getText().toString();
					// Empty or all-blank input sends no request, but the text that is sent is not
					// trimmed, so " 978..." goes out with its leading space.
					if(isbn!=null&&!isbn.trim().equals("")){
						apiHelper.queryPay4UBookByIsbn(isbn);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		btnScanner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent  = new Intent(PrePayBookStoreScanResultActivity.this, PrePayBookScanActivity.class);
				//清除其上的页面，回到扫描页
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Closing this page as well leaves the scan page on top, rather than this list
				// under it.
				finish();
			}
		});
		
		listScanResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PrePayBookStoreScanResultActivity.this, PrePayBookScanDetailsActivity.class);
				// Position indexes the shared store list, not the adapter's list, so the two must
				// stay the same list; both setData calls take it from that store. Pay4UBook must
				// implement Serializable, or this cast throws at runtime.
				intent.putExtra("data", (Serializable)AppUtility.getPayBooks().getItems().get(position));
				startActivity(intent);
			}

		});
	}
	
	/**
	 * Shows the error text as a long toast, whatever the value of success.
	 */
	void postCallback(boolean success, String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout has to be set first, since initView looks up its views.
		setContentView(getContainerView());
		initView();
	}
	@Override
	protected int getContainerView() {
		return R.layout.fragment_pre_pay_bookstore_scan_result;
	}
	
	/**
	 * Row adapter for the book list: cover, title, author, ISBN, copies left in the cabinet and a
	 * borrow button.
	 */
	public class ScanResultAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
		List<Pay4UBook> dataList;
		
		public ScanResultAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		public void setData(List<Pay4UBook> dataList) {
			this.dataList = dataList;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list is simply empty before any data
			// arrives.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Pay4UBook getItem(int position) {
			// Returns null only when no list is set; otherwise an out-of-range position throws
			// from List.get.
			return dataList == null ? null : dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = viewMap.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.layout_pre_pay_book_info_item, null);
			}
			// The row's views are filled on every call, so a reused row shows the current data.
				holder = new ViewHolder();
				Pay4UBook pay4uBook =  getItem(position);
				/*查看封面*/
				holder.imageBook = (ImageView) view
						.findViewById(R.id.image_pre_pay_book_item);
				PQuery aq3 = aq2.recycle(view);
				String sImage = pay4uBook.getBookjpgb();
				// A missing or empty path, or one not starting with "/", shows the no_img
				// placeholder. Any other path is appended after the fixed host prefix and
				// "/pics/htdocs/".
				if (sImage == null || sImage.equals("") || !sImage.startsWith("/")) {
					aq3.id(R.id.image_pre_pay_book_item).progress(R.id.progress)
							.image(R.drawable.no_img);
				} else {
					String imgUrl = String.format("%s/pics/htdocs/%s", "https://pics.example", sImage);
					aq3.id(R.id.image_pre_pay_book_item).progress(R.id.progress)
							.image(imgUrl, false, false);
				}
				
				/*查看图书名*/
				holder.textBookName = (TextView)view.findViewById(R.id.text_pre_pay_book_name_item);
				holder.textBookName.setText(pay4uBook.getTitle());
				/*作者*/
				holder.textBookAuther = (TextView)view.findViewById(R.id.text_pre_pay_book_auther_item);
				holder.textBookAuther.setText(pay4uBook.getAuthor());
				/*ISBN*/
				holder.textBookSBN = (TextView)view.findViewById(R.id.text_pre_pay_book_sbn_item);
				holder.textBookSBN.setText(pay4uBook.getIsbn());
				/*柜中数量*/
				holder.textBorrowNumber = (TextView)view.findViewById(R.id.text_pre_pay_book_borrow_number);
				int total = pay4uBook.getTotal();
				int done = pay4uBook.getDone();
				// Copies still free are total minus done minus reserved, floored at zero. For
				// example, total 5, done 2, reserved 1 gives 2, while total 3, done 2, reserved 2
				// gives -1 and shows 0.
				int remain = total - done - pay4uBook.getReservenum();
				if(remain<=0){
					remain = 0;
				}
				holder.textBorrowNumber.setText(String.valueOf(remain));
				holder.btnBorrow = (Button)view.findViewById(R.id.btn_borrow);
				view.setTag(holder);
			// A new listener is set on every call and captures this call's position, so the button
			// reserves the book now shown in the row.
			holder.btnBorrow.setOnClickListener(new lvButtonListener(position));
			return view;
		}

		class ViewHolder { 
	        ImageView imageBook ;
	        TextView textBookName;
	        TextView textBookAuther;
	        TextView textBookSBN;
	        TextView textBorrowNumber;
	        Button btnBorrow;
	    }
		
		/**
		 * Carries the row position into onPreBook when that row's borrow button is tapped.
		 */
		class lvButtonListener implements View.OnClickListener {
			private int position;
			
			lvButtonListener(int pos) {
				position = pos;
			}
			
			@Override
			public void onClick(View v) {
				onPreBook(position);
			}
			
		}

	}
	
	/*预借一书*/
	private void onPreBook(int pos) {
		// A negative position, or a missing book when the adapter has no data, sends no request.
		if(pos>=0){
			Pay4UBook book = adapter.getItem(pos);
			if(book!=null){
				try {
					// The outcome arrives later in onApiReturn under HANDLE_PAY4U_RESERVE_BOOK.
					apiHelper.queryPay4UPre(book);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onApiReturn(int handle, int success, String message) {
		// On success the list is reloaded from the shared store; on failure the server message is
		// shown and the current rows are kept.
		if(handle==ApiHelper.HANDLE_PAY4U_QUERY_ISBN){
			if(success ==1){
				List<Pay4UBook> payBooks = AppUtility.getPayBooks().getItems();
				adapter.setData(payBooks);
				adapter.notifyDataSetChanged();
			}else{
				new AlertDialog.Builder(PrePayBookStoreScanResultActivity.this)
				.setTitle("你选书，我买单")
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Does nothing more; the button press itself closes the dialog.
						return;
					}
				}).show();
			}
		}else if(handle==ApiHelper.HANDLE_PAY4U_RESERVE_BOOK){
			// The reserve result message is shown the same way whether it succeeded or failed.
			new AlertDialog.Builder(PrePayBookStoreScanResultActivity.this)
			.setTitle("你选书，我买单")
			.setMessage(message)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					return;
				}
			}).show();
		}
	}

	
}
