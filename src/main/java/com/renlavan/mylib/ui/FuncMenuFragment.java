/*
 * Shows a fixed menu of six entries and turns a tap on one into a navigation call on the main
 * activity. onCreateView inflates the layout and builds three PQuery helpers over it, plus an
 * ApiHelper tied to the host activity's progress bar. initList then fills a FuncMenuAdapter with
 * the rows from initGridData and wires the scroll and item-click handlers. Each row is a map with
 * an "imgFunc" drawable id and a "txtFunc" label, which render reads back. clickItem maps a row's
 * position to a MainActivity.mainact action, so the row order and the switch cases must change
 * together.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuncMenuFragment extends Fragment implements
		View.OnClickListener,
		ApiHelper.OnApiCallback {
	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview = null;
	private MyActivity act = null;
	private FuncMenuAdapter adapter = null;

	private ApiHelper apihelper = null;

	public FuncMenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_func_menu, container,
				false);
		// The host must be a MyActivity, or this cast throws.
		act = (MyActivity) getActivity();

		this.aq = new PQuery(act, view);
		this.aq2 = new PQuery(act, view);
		this.aqL = new PQuery(act, view);

		// The progress bar is looked up in the activity's layout, not in this fragment's view.
		apihelper = new ApiHelper(this, act, act
				.findViewById(R.id.progressbar));
		myview = view;
		initView();
		return view;
	}

	private void initView() {
		initList();
	}

	@Override
	public void onDestroyView() {
		// Each helper is dismissed before the view hierarchy is torn down by super.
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

	void initList() {

		adapter = new FuncMenuAdapter();
		adapter.add(initGridData(), "next");
		aqL.id(R.id.func_menu);
		// The handlers are passed by name as strings, so scrolledBottom and itemClicked must keep
		// these exact names and public signatures.
		aqL.adapter(adapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

	}

	/**
	 * Called when the list reaches its end; it loads nothing more.
	 */
	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	/**
	 * The list order is the position that clickItem switches on: home is 0 and the last entry is
	 * 5.
	 */
	private List<Map<String, Object>> initGridData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("imgFunc", R.drawable.index);
		map1.put("txtFunc", "主页");
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("imgFunc", R.drawable.fun_myfav);
		map2.put("txtFunc", "分类");
		list.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("imgFunc", R.drawable.fun_fin);
		map3.put("txtFunc", "财经管理");
		list.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("imgFunc", R.drawable.fun_mylib);
		map4.put("txtFunc", "个人中心");
		list.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("imgFunc", R.drawable.fun_renew);
		map5.put("txtFunc", "当前借阅 ");
		list.add(map5);

		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("imgFunc", R.drawable.fun_currborrow);
		map6.put("txtFunc", "你选我买");
		list.add(map6);

		return list;
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		// Negative positions are ignored. Positions above 5 pass this check but match no case in
		// clickItem.
		if (pos >= 0) {
			clickItem(pos);
		}

	}

	/**
	 * For example, a tap on the third row gives pos 2, which calls onFinManagement rather than
	 * doSwitch.
	 */
	private void clickItem(int pos) {
		switch (pos) {
		case 0:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME);
			break;
		case 1:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_CATEGORY);
			break;
		case 2:
			MainActivity.mainact.onFinManagement();
			break;
		case 3:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_MYLIB);
			break;
		case 4:
			MainActivity.mainact.onCurrentBorrow();
			break;
		case 5:
			MainActivity.mainact.onPay4U();
			break;
		}
	}

	/**
	 * API results are ignored here, and this class starts no request of its own.
	 */
	@Override
	public void onApiReturn(int handle, int success, String msg) {

	}

	/*
	 * Adapter for the function menu grid
	 */
	private class FuncMenuAdapter extends PageAdapter<Map<String, Object>> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			PQuery aq3;
			Map<String, Object> mp = getItem(position);
			if (mp == null)
				return getEmptyView(parent);
			if (convertView == null) {
				convertView = aqL.inflate(convertView,
						R.layout.item_function, parent);
			}
			aq3 = aq2.recycle(convertView);
			aq3.id(R.id.imgFunc).background((Integer) mp.get("imgFunc"));

			aq3.id(R.id.txtFunc).text((String) mp.get("txtFunc"));

			return convertView;

		}

	}

	public void refreshView() {
	}

	@Override
	public void onClick(View v) {

		// The clicked view's id is passed straight to doSwitch as the target index.
		MainActivity.mainact.doSwitch(v.getId());

	}

}
