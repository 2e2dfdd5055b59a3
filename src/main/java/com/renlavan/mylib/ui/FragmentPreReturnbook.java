/*
 * Lets the user return books at an already chosen drop point. When the view is created, the
 * fragment shows the drop point name from the static ReturnBookInAdvanceActivity.preaddress, so
 * that object must be non-null by then. The start button opens the camera in book mode.
 * setScanResult sends each scanned barcode with the static preCode. A success toasts the server
 * message and reopens the camera at once, while a failure shows a dialog whose OK button reopens
 * it, so scanning continues in a loop. The return button hands control back to the activity
 * through doSwitch.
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
import com.renlavan.mylib.util.ApiHelper;

import org.json.JSONException;

public class FragmentPreReturnbook extends Fragment implements
		View.OnClickListener, ApiHelper.OnApiCallback {

	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview = null;
	private Activity act = null;
	private ApiHelper apihelper = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_return_book,
				container, false);
		this.act = getActivity();
		this.aq = new PQuery(this.act, rootView);
		this.aq2 = new PQuery(this.act, rootView);
		this.aqL = new PQuery(this.act, rootView);

		// Unlike FragmentPreLogistics, requests here show this layout's progress bar.
		this.apihelper = new ApiHelper(this, this.act, rootView
				.findViewById(R.id.progressbar));

		this.myview = rootView;

		initView();
		return rootView;
	}

	/**
	 * Handlers are bound by name, so onReturn and onReturnBook must keep their signatures;
	 * refreshView runs immediately and reads preaddress.
	 */
	private void initView() {
		this.aq.id(R.id.btn_return).clicked(this,
				"onReturn");
		this.aq.id(R.id.startreturn).clicked(this,
				"onReturnBook");
		initList();
		refreshView();
	}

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

	void initList() {
	}

	public void scrolledBottom(AbsListView view, int scrollState) {
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	public void onClick(View view) {
	}

	public void onReturn(View view) {
		// Passes code 9 to the hosting activity's doSwitch.
		ReturnBookInAdvanceActivity.myact.doSwitch(9);
	}

	public void onReturnBook(View view) {
		ReturnBookInAdvanceActivity.myact.openCamera(1);
	}
	/**
	 * Every scan here is treated as a book barcode, paired with the drop point code stored by an
	 * earlier lookup.
	 */
	public void setScanResult(String barcode){
		try {
			this.apihelper.returnBook(barcode,
					ReturnBookInAdvanceActivity.preCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void onApiReturn(int handle, int success, String message) {
		if (handle == ApiHelper.HANDLE_RETURN_BOOK) {
			if (success == 1) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				ReturnBookInAdvanceActivity.myact.openCamera(1);
			} else {
				new AlertDialog.Builder(this.act).setTitle("自助还书")
				.setMessage(new StringBuilder("自助还书失败，失败原因：")
										.append(message).toString())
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

	/**
	 * Updates only the drop point label; there is no list to refresh in this fragment.
	 */
	public void refreshView() {
		this.aq.id(R.id.txt_preaddress)
				.text(ReturnBookInAdvanceActivity.preaddress.getPreName());
	}
}
