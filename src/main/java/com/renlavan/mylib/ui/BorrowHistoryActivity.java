/*
 * Lets the user pick a date range, asks the server for their borrow history in that range, and
 * lists the records that come back. Both date fields open a date-picker dialog when touched, and
 * they start fifteen days apart, ending today. The query button empties the history list shared
 * through AppUtility and the adapter, then calls ApiHelper. A successful history callback makes
 * refreshView reload the adapter from that shared list, while session-timeout and kicked-off codes
 * from any call close the screen with a result code.
 */
package com.renlavan.mylib.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.BorrowHistory;
import com.renlavan.mylib.data.MyBorrowHistory;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class BorrowHistoryActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback, View.OnTouchListener {

	/**
	 * Created in initList, which init reaches through initView, so refreshView and onClick must
	 * not run before init.
	 */
	private BorrowHistoryAdapter adapter = null;

	ApiHelper apihelper = null;
	PQuery aqL = null;
	private EditText etStartDate;
	private EditText etEndDate;

	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(getContainerView());
		etStartDate = (EditText)findViewById(R.id.et_startdate);
		etEndDate = (EditText)findViewById(R.id.et_enddate);
		// Touches on either date field go to onTouch, which shows a date picker in place of
		// typing.
		etStartDate.setOnTouchListener(this);
		etEndDate.setOnTouchListener(this);
		setupActionBar();
		// This activity is passed as both context and callback, so every request made through
		// apihelper reports back in onApiReturn.
		apihelper = new ApiHelper(this, this,findViewById(R.id.progressbar));
		aqL = new PQuery(this);
		findViewById(R.id.queryBorrow).setOnClickListener(this);
		initView();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_new_borrow_history;
	}

	private void initView(){
		Date curDate = new Date(); 
		String strDate = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
		// 获得15天前的日期
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(curDate); 
		// Calendar.add with a negative day count rolls back across month and year boundaries, so
		// the start date is always a real calendar day.
		calendar.add(Calendar.DATE, -15);
	
		// Despite its name, endDate holds the earlier date and goes into the start field.
		String endDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		etStartDate.setText(endDate);
		etEndDate.setText(strDate);
		initList();

		// The shared history list can still hold records from an earlier query. Clearing it keeps
		// old rows out until a new query succeeds.
		MyBorrowHistory borrows = AppUtility.getMyBorrowHistory();
		List<BorrowHistory> recbooks = borrows.getItems();
		if (recbooks != null) {
			recbooks.clear();
		}
	}
	
	/**
	 * Copies the shared history list into the adapter, clearing first so repeated callbacks don't
	 * duplicate rows. If the list is null, the view is left as it is.
	 */
	public void refreshView() {
		List<BorrowHistory> recbooks = AppUtility.getMyBorrowHistory().getItems();
		if (recbooks != null) {
			adapter.clear();
			aqL.adapter(adapter);

			adapter.add(recbooks, "next");
			// Rebinds the adapter together with its scroll and click handlers, which are named as
			// strings and must match the public methods below.
			aqL.adapter(adapter).scrolledBottom(this, "scrolledBottom").itemClicked(this, "itemClicked");
		}
	}

	public void onClickButton(View arg0) {

	}
	/**
	 * Binds a fresh adapter to the history list. The handlers are passed by method name, so
	 * renaming scrolledBottom or itemClicked breaks the binding.
	 */
	void initList() {

		// 初始化adapter对象
		adapter = new BorrowHistoryAdapter();

		// 以id,adapter充满整个listview
		aq.id(R.id.borrow_history_list);
		aq.adapter(adapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

	}

	/**
	 * Renders one row per BorrowHistory record. A null item at a position gets the adapter's empty
	 * view instead of a row.
	 */
	private class BorrowHistoryAdapter extends PageAdapter<BorrowHistory> {

		@SuppressWarnings("unused")
		@Override
		public View render(int position, View convertView,
				ViewGroup parent) {

			BorrowHistory borrow = getItem(position);
			if (borrow == null) {
				return getEmptyView(parent);
			} else {
				// A row view is inflated only when there is no recycled one, so every field below
				// must be set each time to overwrite the previous record.
				if (convertView == null) {
					convertView = aq.inflate(convertView,
							R.layout.item_new_borrow_history, parent);
				}

				PQuery aq3 = aq2.recycle(convertView);

				aq3.id(R.id.title).text(borrow.getTitle());
				// The log-type code is looked up in getMapData. A code that isn't one of its two
				// keys yields null text.
				aq3.id(R.id.logtype).text((String) getMapData().get(borrow.getLogtype()));
				aq3.id(R.id.barcode).text(borrow.getBarcode());
				aq3.id(R.id.loan_time).text(borrow.getLoan_time());
				aq3.id(R.id.regtime).text(borrow.getRegtime());

			}
			return convertView;
		}
	}

	/**
	 * The up arrow finishes the activity and reports the item as handled. Other items fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toParent = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			toParent = true;
			finish();
			break;
		default:
			toParent = super.onOptionsItemSelected(item);
			break;
		}

		return toParent;
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * An empty scroll handler, kept because initList and refreshView bind to it by name;
	 * itemClicked below is empty for the same reason.
	 */
	public void scrolledBottom(AbsListView view, int mode) {
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	/**
	 * Only the query button registers this listener. Clearing both lists before the request keeps
	 * stale rows off screen while loading. The dates go out as the text in the fields, and a
	 * JSONException is only printed.
	 */
	@Override
	public void onClick(View view) {
		List<BorrowHistory> recbooks = AppUtility.getMyBorrowHistory().getItems();
		if (recbooks != null) {
			recbooks.clear();
		}
		adapter.clear();
		try {
			apihelper
					.obtainMyBorrowHistory(etStartDate.getText().toString(),
							etEndDate.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the two log-type codes to display labels. A new HashMap is built on every call, once
	 * per rendered row.
	 */
	private Map<String, Object> getMapData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("30001", "借书");
		map.put("30002", "还书");
		return map;
	}

	@Override
	public void onApiReturn(int handle, int success, String string) {
		// Codes 100 and 110 close the screen with the session-timeout or kicked-off result.
		// Otherwise only a history response with success code 1 refreshes the list.
		if (success == 100 || success == 110) {
			if (success == 100) {
				finishView(Constants.RESULT_SESSION_TIMEOUT);
			}
			if (success == 110) {
				finishView(Constants.RESULT_SESSION_KICKOFF);
			}
		} else {
			if (handle == ApiHelper.HANDLE_MYBORROW_HISTORY
					&& success == 1) {
				refreshView();
			}
		}
	}

	/**
	 * Only ACTION_DOWN opens a dialog. The picker always starts at today, not at the date already
	 * in the field.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final View view = View.inflate(this, R.layout.date_dialog, null);

			final DatePicker datePicker = (DatePicker) view
					.findViewById(R.id.date_picker);

			builder.setView(view);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					null);

			if (v.getId() == R.id.et_startdate) {
				// Blanking the input type while the touch is forwarded lets the field take focus
				// and place its cursor without raising the soft keyboard. The original type is
				// then restored.
				int inType = etStartDate.getInputType(); // backup the input type
				etStartDate.setInputType(InputType.TYPE_NULL); // disable soft
																// input
				etStartDate.onTouchEvent(e); // call native handler
				etStartDate.setInputType(inType); // restore input type
				etStartDate.setSelection(etStartDate.getText().length());

				builder.setTitle("选取起始时间");
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								// DatePicker months are zero-based, hence the +1, and %02d pads
								// month and day, so month index 0 and day 7 format as -01-07.
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								etStartDate.setText(sb);
								// After a start date is picked, focus moves on to the end field.
								etEndDate.requestFocus();
								dialog.cancel();
							}
						});
				
			} else if (v.getId() == R.id.et_enddate) {
				int inType = etEndDate.getInputType(); // backup the input type
				etEndDate.setInputType(InputType.TYPE_NULL); // disable soft
																// input
				etEndDate.onTouchEvent(e); // call native handler
				etEndDate.setInputType(inType); // restore input type
				etEndDate.setSelection(etEndDate.getText().length());
				builder.setTitle("选取结束时间");
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StringBuffer sb = new StringBuffer();
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								etEndDate.setText(sb);
								dialog.cancel();
							}
						});

			}

			Dialog dialog = builder.create();
			dialog.show();

		}
		// Returning true consumes every touch on both fields, so they get only the ACTION_DOWN
		// event forwarded above.
		return true;
	}

}
