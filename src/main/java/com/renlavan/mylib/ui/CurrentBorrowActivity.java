/*
 * Lists the user's current loans and lets each one be renewed. On start it requests the loans
 * through ApiHelper, and onApiReturn redraws the adapter from AppUtility's MyBorrow cache when
 * that request succeeds. Each row's renew button keeps its list position; onRenew turns that back
 * into a BorrowInfo and sends the item's barcode to the renew request. Session codes 100 and 110
 * close the screen before any handle is checked.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.BorrowInfo;
import com.renlavan.mylib.data.MyBorrow;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class CurrentBorrowActivity extends MyActivity implements
		View.OnClickListener, ApiHelper.OnApiCallback {

	private MyCurrentBorrowAdapter adapter = null;
	ApiHelper apihelper = null;
	PQuery aqL = null;

	@Override
	protected void init(Bundle savedInstanceState) {

		setContentView(getContainerView());
		// Show the Up button in the action bar.
		setupActionBar();

		apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));

		aqL = new PQuery(this);
		initView();

	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_new_current_borrow;
	}

	private void initView() {
		initList();

		MyBorrow borrows = AppUtility.getMyBorrow();
		List<BorrowInfo> result = borrows.getItems();
		// Without a signed-in user no request is made, and the list stays empty.
		if (AppUtility.user != null) {
			/*
			 * 请求知否正在借阅
			 */
			try {
				apihelper.obtainMyBorrow();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void refreshView() {
		List<BorrowInfo> recbooks = AppUtility.getMyBorrow().getItems();
		// A null item list leaves the adapter as it was instead of clearing it.
		if (recbooks == null)
			return;
		// Clearing and then adding replaces the whole list each time, so repeated refreshes never
		// duplicate rows.
		adapter.clear();
		adapter.add(recbooks, "next");
	}

	public void apiRefresh() {
		if (AppUtility.user != null) {
			/*
			 * 请求知否正在借阅
			 */
			try {
				apihelper.obtainMyBorrow();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void onClickButton(View v) {

	}

	void initList() {
		adapter = new MyCurrentBorrowAdapter();
		aqL.id(R.id.current_borrow_list);
		aqL.adapter(adapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

		/*
		 * don't care
		 */
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		/*
		 * don't care
		 */
	}

	@Override
	public void onClick(View v) {
		/*
		 * don't care
		 */

	}

	public final void onRenew(int clickPos) {
		// Negative positions are ignored, and so are positions that have no item.
		if (clickPos < 0)
			return;// 退出
		BorrowInfo borrowbook = adapter.getItem(clickPos);
		if (borrowbook == null)
			return;
		startRenewBook(borrowbook);
	}

	private class MyCurrentBorrowAdapter extends PageAdapter<BorrowInfo> {
		@Override
		public View render(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			BorrowInfo borrow = getItem(position);
			if (borrow == null) {
				v = getEmptyView(parent);
				return v;
			}

			if (v == null) {
				v = aqL.inflate(convertView,
						R.layout.item_new_current_borrow, parent);
			}

			PQuery aq3 = aq2.recycle(v);

			aq3.id(R.id.title).text(borrow.getTitle());
			aq3.id(R.id.barcode).text(borrow.getBarcode());
			aq3.id(R.id.borrowtime).text(borrow.getLoandate());
			aq3.id(R.id.returntime).text(borrow.getReturndate());

			// A new listener is set on every render, so a recycled row's button renews the loan
			// that the row shows now.
			Button btn = (Button) v.findViewById(R.id.btn_renewbook);
			btn.setOnClickListener(new lvButtonListener(position));

			return v;
		}

		class lvButtonListener implements View.OnClickListener {
			/**
			 * Captured when the row is rendered and passed to onRenew on click.
			 */
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				int vid = v.getId();

				onRenew(position);

			}
		}
	}

	private void startRenewBook(BorrowInfo borrow) {

		try {
			// The barcode names the copy to renew; a JSONException while building the request is
			// only logged.
			apihelper.renewBook(borrow.getBarcode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Checked before the handle, so a session code from either request closes the screen.
		if (success == 100 || success == 110) {
			if (success == 100)
				finishView(Constants.RESULT_SESSION_TIMEOUT);
			if (success == 110)
				finishView(Constants.RESULT_SESSION_KICKOFF);
			return;
		}

		if (handle == ApiHelper.HANDLE_MYBORROW && success == 1) {
			refreshView();
		}
		if (handle == ApiHelper.HANDLE_RENEW_BOOK) {
			if (success == 1) {
				AlertDialog builder = new AlertDialog.Builder(
						CurrentBorrowActivity.this)
						.setTitle("图书续借")
						.setMessage("续借成功。")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				// apiRefresh asks for the updated loans; refreshView redraws from the cache as it
				// stands now, and the new list comes later through HANDLE_MYBORROW.
				apiRefresh();
				refreshView();
			} else {
				// The failure dialog appends the server's message to its text; the list is not
				// refreshed.
				AlertDialog builder = new AlertDialog.Builder(
						CurrentBorrowActivity.this)
						.setTitle("图书续借")
						.setMessage("续借失败,原因：" + message)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}

		}
	}

}
