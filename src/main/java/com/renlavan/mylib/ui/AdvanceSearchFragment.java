/*
 * Inflates the advanced-search layout, wires the hot-words and history tabs to
 * MainActivity.doSwitch, and on the search button checks the keyword and maps the spinner position
 * to a field name. The host activity must be a MainActivity. The PQuery on the root view is made
 * in onCreateView and dismissed in onDestroyView.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;

/**
 * Advanced search tab of the search pages: a keyword and the field to search in (title, author
 * or isbn). The search itself runs in MainActivity.launchKeywordQuery.
 */
public class AdvanceSearchFragment extends Fragment implements View.OnClickListener {

	/** Same order as the adv_scope spinner entries and MainActivity.arrayCondition. */
	private static final String[] SCOPES = { "title", "author", "isbn" };

	/**
	 * Bound to the root view; the search button's handler is given by the method name onSearch, so
	 * renaming that method needs the string changed too.
	 */
	protected PQuery aq = null;
	private View myView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_advance_search, container, false);
		aq = new PQuery(getActivity(), rootView);
		myView = rootView;
		initView();
		return rootView;
	}

	private void initView() {
		TextView hotSearch = (TextView) myView.findViewById(R.id.search_hot);
		hotSearch.setClickable(true);
		hotSearch.setOnClickListener(this);
		TextView searchHistory = (TextView) myView.findViewById(R.id.search_history);
		searchHistory.setClickable(true);
		searchHistory.setOnClickListener(this);
		TextView adSearch = (TextView) myView.findViewById(R.id.advanced_search);
		// The advanced tab is marked as current by its colour, while the other two tabs get click
		// listeners instead.
		adSearch.setTextColor(0xff009c70);
		myView.findViewById(R.id.tab_linear).setVisibility(View.VISIBLE);
		aq.id(R.id.btn_adv_search).clicked(this, "onSearch");
	}

	public void onSearch(View v) {
		EditText edit = (EditText) myView.findViewById(R.id.adv_keyword);
		// Trimming makes whitespace-only input empty, so it fails the length check below.
		String q = edit.getText().toString().trim();
		// The same input check as MainActivity's search bar.
		if (q.length() < 1 || q.contains("@") || q.contains("&") || q.contains("\"")
				|| q.contains("`")) {
			new AlertDialog.Builder(getActivity())
					.setTitle("高级搜索").setMessage("输入字符串不合法，请重新输入")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return;
		}
		int pos = ((Spinner) myView.findViewById(R.id.adv_scope)).getSelectedItemPosition();
		// Covers INVALID_POSITION (-1) when nothing is selected and any entry past the three
		// scopes; both fall back to title.
		if (pos < 0 || pos >= SCOPES.length) {
			pos = 0;
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the search switches the page.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		((MainActivity) getActivity()).launchKeywordQuery(q, SCOPES[pos]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_hot:
			((MainActivity) getActivity()).doSwitch(MainActivity.INDEX_SEARCH_HOTWORDS);
			break;
		case R.id.search_history:
			((MainActivity) getActivity()).doSwitch(MainActivity.INDEX_SEARCH_HISTORY);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// The PQuery is dismissed before the view is torn down by super.
		aq.dismiss();
		super.onDestroyView();
	}
}
