/*
 * Shows the saved search-query history in a list, read through the SQLite manager held by the main
 * activity. From it the user can rerun a query, clear all history, or switch to the hot-words or
 * advanced-search tab. onCreateView builds three PQuery helpers over the inflated view and fetches
 * the database manager, then calls initView, which wires the tab labels and the clear button
 * before initList fills a new adapter. aq drives the clear button and aqL the list, while the
 * adapter rebinds aq2 to each row as it renders.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.QueryString;
import com.renlavan.mylib.util.SQLiteDBManager;

import java.util.List;

public class SearchHistoryFragment extends Fragment implements View.OnClickListener {
	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;

	private MyActivity act = null;

	private QueryHistoryAdapter adapter = null;

	SQLiteDBManager sqliteMgr = null;

	private View myView;

	public SearchHistoryFragment() {
		sqliteMgr = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_new_search_history,
				container, false);
		act = (MyActivity) getActivity();
		aq = new PQuery(act, rootView);
		aq2 = new PQuery(act, rootView);
		aqL = new PQuery(act, rootView);
		myView = rootView;
		// This must run before initView, because initList reads history through sqliteMgr. It also
		// relies on MainActivity.mainact already being set.
		sqliteMgr = MainActivity.mainact.getDBMgr();
		initView();
		return rootView;
	}

	private void initView() {
		TextView hotSearch = (TextView) myView.findViewById(R.id.search_hot);
		hotSearch.setClickable(true);
		hotSearch.setOnClickListener(this);
		TextView adSearch = (TextView) myView
				.findViewById(R.id.advanced_search);
		adSearch.setClickable(true);
		adSearch.setOnClickListener(this);
		TextView searchHistory = (TextView) myView
				.findViewById(R.id.search_history);
		View tabLinear = myView.findViewById(R.id.tab_linear);
		searchHistory.setTextColor(0xff009c70);
		tabLinear.setVisibility(View.VISIBLE);
		// The handler is given as the method name string "onClear", so renaming that public method
		// would unhook the button.
		aq.id(R.id.btn_clear_history).clicked(this, "onClear");
		initList();
	}

	void initList() {
		List<QueryString> list = sqliteMgr.retrieveQueryString();
		// The clear button is shown only when there is at least one saved query, and a null list
		// counts as empty.
		if (list == null || list.isEmpty()) {
			aq.id(R.id.btn_clear_history).visibility(View.GONE);
		} else {
			aq.id(R.id.btn_clear_history).visibility(View.VISIBLE);
		}
		adapter = new QueryHistoryAdapter();
		adapter.add(list, "next");
		aqL.id(R.id.search_history_list);
		// scrolledBottom and itemClicked are linked by name in the same way. Because
		// scrolledBottom is empty, reaching the end of the list fetches nothing more.
		PQuery aq3 = aqL.adapter(adapter).scrolledBottom(this,
				"scrolledBottom");
		aq3.itemClicked(this, "itemClicked");
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		// Negative positions are ignored. Otherwise the tapped entry's stored query text and field
		// are handed to the main activity to run again.
		if(pos>=0)
		{
			QueryString qobj = adapter.getItem(pos);
			MainActivity.mainact.launchKeywordQuery(qobj.queryString,qobj.field);
		}
	}

	@Override
	public void onDestroyView() {
		aq.dismiss();
		aq2.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}

	private class QueryHistoryAdapter extends PageAdapter<QueryString> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			QueryString query = getItem(position);
			if (query == null) {
				return getEmptyView(parent);
			}

			if (convertView == null) {
				convertView = aqL.inflate(convertView,
						R.layout.item_n_search_history, parent);
			}

			PQuery aq3 = aq2.recycle(convertView);
			aq3.id(R.id.search_history_keyword).text(query.queryString);
			aq3.id(R.id.search_history_time).text(query.queryTime);
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_hot:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_SEARCH_HOTWORDS);
			break;
		case R.id.advanced_search:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_ADVANCE_QUERY);
			break;
		case R.id.search_history:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_SEARCH_HISTORY);
			break;
		default:
			break;
		}

	}

	public void onClear(View v) {
		sqliteMgr.clearQueryString();
		refreshView();
	}

	void refreshView() {
		// Unlike initList, this keeps the same adapter and clears it first. An empty result
		// therefore leaves a blank list with the button hidden, and a nonempty one repopulates it.
		List<QueryString> list = sqliteMgr.retrieveQueryString();
		adapter.clear();
		if (list == null || list.isEmpty()) {
			aq.id(R.id.btn_clear_history).visibility(View.GONE);
		} else {
			adapter.add(list, "next");
			aq.id(R.id.btn_clear_history)
					.visibility(View.VISIBLE);
		}
	}
}
