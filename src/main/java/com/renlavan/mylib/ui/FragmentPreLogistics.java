/*
 * Runs the advance book return at a drop point: the user first scans a drop point code to sign in,
 * then scans book barcodes, and the fragment lists the books currently pre-returned. The buttons
 * call ReturnBookInAdvanceActivity.myact.openCamera with mode 0 for sign-in or mode 1 for books.
 * setScanResult sends a scanned code as a drop point lookup, and setScanResultReturnBook sends a
 * book barcode together with the stored drop point code. Replies arrive in onApiReturn. A
 * successful lookup sets the static preCode and isLogin on ReturnBookInAdvanceActivity and re-runs
 * init to switch the buttons, and preaddress must already be filled when that reply comes.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.data.CurPreReturnBook;
import com.renlavan.mylib.data.MyCurPreReturnBook;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class FragmentPreLogistics extends Fragment implements
		ApiHelper.OnApiCallback {

	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview = null;
	private Activity act = null;
	private ApiHelper apihelper = null;
	private MyPreReturnBookAdapter returnBookAdapter = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_return_address,
				container, false);
		this.act = getActivity();
		this.aq = new PQuery(this.act, rootView);
		this.aq2 = new PQuery(this.act, rootView);
		// All three queries wrap the same root view, and onDestroyView dismisses each of them.
		this.aqL = new PQuery(this.act, rootView);
		// No progress view is given, unlike FragmentPreReturnbook.
		this.apihelper = new ApiHelper(this, this.act, null);

		this.myview = rootView;

		// initView wires the buttons and the list first; init then sets which of them are visible.
		initView();

		init();
		return rootView;
	}

	/**
	 * The click handlers are bound by name, so onSignin and onReturnBook must keep those exact
	 * public signatures.
	 */
	void initView() {
		this.aq.id(R.id.btn_pre_logic).clicked(this,
				"onSignin");
		this.aq.id(R.id.btn_pre_return).clicked(this,
				"onReturnBook");
		initList();
		MyCurPreReturnBook myPreBook = AppUtility.getMyCurPreReturnBook();
		myPreBook.getItems();
		// Records are requested only for a logged-in user; the reply, under
		// HANDLE_MY_PRERETURN_BOOK, fills the list through refreshView.
		if (AppUtility.user != null) {
			try {
				this.apihelper.obtainMyCurPreReturnBook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Once logged in, only the return button and
	 * the address label show; before that, only the sign-in button. preaddress must be non-null in
	 * both branches, because its name is read even while the label is hidden.
	 */
	void init() {
		if (ReturnBookInAdvanceActivity.isLogin) {
			this.aq.id(R.id.btn_pre_logic).visibility(View.GONE);
			this.aq.id(R.id.btn_pre_return).visibility(View.VISIBLE);
			this.aq.id(R.id.preaddress_info)
					.text("还入地点:"
							+ ReturnBookInAdvanceActivity.preaddress.getPreName());
			this.aq.id(R.id.preaddress_info).visibility(View.VISIBLE);
		} else {
			this.aq.id(R.id.btn_pre_logic).visibility(View.VISIBLE);
			this.aq.id(R.id.btn_pre_return).visibility(View.GONE);
			this.aq.id(R.id.preaddress_info)
					.text("还入地点:"
							+ ReturnBookInAdvanceActivity.preaddress.getPreName());
			this.aq.id(R.id.preaddress_info).visibility(View.GONE);
		}
	}

	/**
	 * aqL first selects the list view, so the adapter and the callbacks attach to returnbook_list.
	 */
	void initList() {
		this.returnBookAdapter = new MyPreReturnBookAdapter();

		this.aqL.id(R.id.returnbook_list);
		this.aqL.adapter(this.returnBookAdapter).scrolledBottom(
				this, "scrolledBottom").itemClicked(this, "itemClicked");
	}

	/**
	 * Mode 0 is used only for the drop point scan; every book scan uses mode 1.
	 */
	public void onSignin(View view) {
		ReturnBookInAdvanceActivity.myact.openCamera(0);
	}

	public void onReturnBook(View view) {
		ReturnBookInAdvanceActivity.myact.openCamera(1);
	}
	/**
	 * A null item list keeps the old rows.
	 */
	public void refreshView() {
		MyCurPreReturnBook myPreBook = AppUtility.getMyCurPreReturnBook();
		List<CurPreReturnBook> recbooks = myPreBook.getItems();
		if (recbooks != null) {
			this.returnBookAdapter.clear();
			this.returnBookAdapter.add(recbooks, "next");
		}
	}

	public void scrolledBottom(AbsListView view, int scrollState) {
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	/**
	 * The reply comes back under HANDLE_PERADDRESS_INFO.
	 */
	public void getPreAddress(String precode) {
		try {
			this.apihelper.getPreAddress(precode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each handle is checked separately, so exactly one branch applies per reply.
	 */
	public void onApiReturn(int handle, int success, String msg) {
		if (handle == ApiHelper.HANDLE_PERADDRESS_INFO) {
			if (success == 1) {
				// preCode is sent with every later book return, so a failed lookup leaves the
				// previous code and login state as they were.
				ReturnBookInAdvanceActivity.preCode = ReturnBookInAdvanceActivity.preaddress
						.getPreCode();
				ReturnBookInAdvanceActivity.isLogin = true;
				init();
			} else {
				new AlertDialog.Builder(this.act)
						.setTitle("还书点扫描")
						.setMessage(new StringBuilder("还书点扫描失败，").append(msg)
								.toString())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									// On a failed lookup, OK only closes the dialog; the user
									// starts the next scan with the sign-in button.
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
			}

		}
		if (handle == ApiHelper.HANDLE_MY_PRERETURN_BOOK) {
			if (success == 1) {
				refreshView(); 
			} else {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}
		}
		// Both outcomes reopen the camera in book mode when OK is pressed, so scanning goes on one
		// book after another; the list is not refreshed here.
		if (handle == ApiHelper.HANDLE_RETURN_BOOK) {
			if (success == 1) {
				new AlertDialog.Builder(this.act)
						.setTitle("自助还书")
						.setMessage("自助还书成功")
						.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ReturnBookInAdvanceActivity.myact.openCamera(1);
							}
						}).show();
			} else {
				new AlertDialog.Builder(this.act)
						.setTitle(
								"自助还书")
						.setMessage(
								new StringBuilder("自助还书失败，失败原因：")
										.append(msg).toString())
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ReturnBookInAdvanceActivity.myact.openCamera(1);
									}
								}).show();
			}
		}
	}

	public void setScanResult(String barcode) {
		getPreAddress(barcode);
	}

	/**
	 * Uses whatever preCode holds, which is the code set by the last successful drop point lookup.
	 */
	public void setScanResultReturnBook(String barcode) {
		try {
			this.apihelper.returnBook(barcode,
					ReturnBookInAdvanceActivity.preCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The queries are dismissed before super.onDestroyView runs.
	 */
	public void onDestroyView() {
		this.aq.dismiss();
		this.aq2.dismiss();
		this.aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}

	private class MyPreReturnBookAdapter extends PageAdapter<CurPreReturnBook> {
		public MyPreReturnBookAdapter() {
		}

		public View render(int position, View convertView, ViewGroup parent) {
			CurPreReturnBook returnbook = getItem(position);
			if (returnbook == null) {
				return getEmptyView(parent);
			}
			// Inflates only when there is no row to reuse; recycled rows are rebound below.
			if (convertView == null) {
				convertView = FragmentPreLogistics.this.aq.inflate(
						convertView, R.layout.item_cur_pre_book, parent);
			}
			PQuery aq3 = FragmentPreLogistics.this.aq2.recycle(convertView);

			aq3.id(R.id.title).text(returnbook.getTitle());
			aq3.id(R.id.barcode).text(returnbook.getBarcode());
			aq3.id(R.id.prestate).text(returnbook.getPrestatename());
			aq3.id(R.id.pretime).text(returnbook.getPrereturntime());
			aq3.id(R.id.prename).text(returnbook.getPrename());
			return convertView;
		}
	}

}
