/*
 * Builds the "my library" page: a three-tile grid for favorites, notifications and pickup point,
 * with a counter text on each tile, and a ten-row menu list that ends in an app-version row. Row
 * and tile clicks are dispatched by position to MainActivity.mainact, and refreshView fills the
 * tile counters from AppUtility caches or from the user's server totals. Each click also records
 * its position in postAction and its source in postGrid. A successful login callback runs
 * DeliverEventTask, which replays that last click on the UI thread.
 */
package com.renlavan.mylib.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.MyFavorites;
import com.renlavan.mylib.data.MyNotifications;
import com.renlavan.mylib.data.Notification;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MylibFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {

	private View myView;
	/**
	 * All four helpers wrap the same root view. aq drives the header and logout button, aqL the
	 * list, aqL1 the grid, and aq2 rebinds recycled rows in both adapters.
	 */
	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	protected PQuery aqL1 = null;
	private MyActivity act = null;
	private DataAdapter adapter = null;
	private GridDataAdapter gridAdapter = null;

	/**
	 * Stays -1 until the first tap; it is read back only when DeliverEventTask replays a click.
	 */
	int postAction = -1;
	boolean postGrid = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_mylib, container,
				false);

		// The host activity must be a MyActivity, or this cast throws ClassCastException.
		act = (MyActivity) getActivity();

		aq = new PQuery(act, rootView);
		aq2 = new PQuery(act, rootView);
		aqL = new PQuery(act, rootView);
		aqL1 = new PQuery(act, rootView);

		myView = rootView;

		// initView builds gridAdapter before refreshView runs; refreshView dereferences
		// gridAdapter without a null check.
		initView();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The tapped view's id is handed to MainActivity's doSwitch.
		MainActivity.mainact.doSwitch(v.getId());
	}

 
	 

	private void initView() {
		initList();

		refreshView();
	}

	public void refreshView() {
		// 用户退出
		aq.id(R.id.btn_logout).clicked(this, "onLogout");

		// Counters are written into the grid's own item maps, and GridDataAdapter reads them back
		// under the "number" key.
		if (AppUtility.user != null) {
			aq.id(R.id.btn_logout).visibility(View.VISIBLE);
			aq.id(R.id.myaccount).text(AppUtility.user
					.getUserName());

			Map<String, Object> mp = gridAdapter
					.getItem(0);
			if (mp != null) {

				MyFavorites myfav = AppUtility.getMyFavs();
				// A checked favorites cache wins over the user's stored total. For example, 3
				// cached items give "3" even if getFavCount reports a different number.
				if (myfav != null && myfav.isChecked()) {

					int fCount = myfav.getItems().size();

					mp.put("number", "" + fCount);
				} else {
					mp.put("number",String.format("%d", AppUtility.user.getFavCount()));
				}
			}

			mp = gridAdapter.getItem(1);
			if (mp != null) {
				MyNotifications myNoti = AppUtility.getNotis();
				
				if (myNoti != null && myNoti.isChecked()) {

					// Only entries whose getRead() is 0 are counted. For example, 5 notifications
					// with 2 of them at 0 give "2".
					int nCount = 0;

					List<Notification> items = myNoti.getItems();
					for (Notification item : items) {
						if (item.getRead() == 0) {
							nCount++;
						}
					}

					mp.put("number", "" + nCount);
				} else {
					mp.put("number",
							String.format("%d", AppUtility.user.getNotiCount()));
				}
			}

			mp = gridAdapter.getItem(2);
			if (mp != null) {
				// The pickup tile shows the user's apartment string in place of a count.
				mp.put("number", AppUtility.user.getUserAppartment());
			}

			aq.id(R.id.myaccount).text(AppUtility.user
					.getUserName());
			
		} else {
			aq.id(R.id.btn_logout).visibility(View.GONE);

			// The result of the account check is not used here; all three counters are cleared to
			// empty text whatever it returns.
			AppUtility.checkMyAccount();
			{
				Map<String, Object> mp = gridAdapter
						.getItem(0);
				if (mp != null) {
					mp.put("number", "");
				}

				Map<String, Object> mp1 = gridAdapter
						.getItem(2);
				if (mp1 != null) {
					mp1.put("number", "");
				}

				Map<String, Object> mp2 = gridAdapter
						.getItem(1);
				if (mp2 != null) {
					mp2.put("number", "");
				}
			}
		}

		// The maps were changed in place, so the grid redraws only after this notification.
		gridAdapter.notifyDataSetChanged();
	}

	private void initList() {

		gridAdapter = new GridDataAdapter();
		gridAdapter.add(getGridMapData(), "next");

		aqL1.id(R.id.mylibgrid);
		// Handlers are bound by method name, so scrolledBottom and gridItemClicked must stay
		// public with these exact parameter lists.
		aqL1.adapter(gridAdapter).scrolledBottom(this,
				"scrolledBottom").itemClicked(this, "gridItemClicked");

		adapter = new DataAdapter();
		adapter.add(getMapData(), "next");

		aqL.id(R.id.mylib_list);
		aqL.adapter(adapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		postAction = pos;
		postGrid = false;

		// A list click takes effect at once; the stored position lets a later login replay it.
		clickItem(pos);
	}

	private void clickItem(int pos) {
		// Positions 0 to 8 match the order of getMapData. The version row at 9, like any other
		// position, falls to default and does nothing.
		switch (pos) {
		case 0:
			MainActivity.mainact.onCurrentBorrow();
			break;
		case 1:
			MainActivity.mainact.onBorrowHistory();
			break;
		case 2:
			MainActivity.mainact.onFinManagement();
			break;
		case 3:
			MainActivity.mainact.onBrowseHistory();
			break;
		case 4:
			MainActivity.mainact.onMyInfo();
			break;
		case 5:
			MainActivity.mainact.onChangePwd();
			break;
		case 6:
			MainActivity.mainact.onChangeMob();
			break;
		case 7:
			MainActivity.mainact.onReturnBookInAdvance();
			break;
		case 8:
			MainActivity.mainact.onFeedBack();
			break;
		default:
			break;
		}
	}

	public void gridItemClicked(AdapterView<?> parent, View view, int pos,
			long id) {
		// Grid clicks write the same postAction field as list clicks, and postGrid tells them apart.
		postAction = pos;
		postGrid = true;
		clickGridItem(pos);

	}

	private void clickGridItem(int pos) {
		// Positions follow getGridMapData: 0 favorites, 1 notifications, 2 pickup point.
		switch (pos) {
		case 0:
			MainActivity.mainact.onFavorite();
			break;
		case 1:
			MainActivity.mainact.onNotification();
			break;
		case 2:
			MainActivity.mainact.onPickAddress();
			break;
		default:
			break;
		}
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	/**
	 * Each row map needs Integer values under "itemimg" and "arrow", because DataAdapter casts
	 * them when it binds the row.
	 */
	private List<Map<String, Object>> getMapData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("itemimg", R.drawable.icon_borrow);
		map.put("name", "当前借阅");
		map.put("arrow", R.drawable.list_arrow);
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("itemimg", R.drawable.icon_history);
		map1.put("name", "历史借阅");
		map1.put("arrow", R.drawable.list_arrow);
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("itemimg", R.drawable.icon_fin);
		map2.put("name", "财经管理");
		map2.put("arrow", R.drawable.list_arrow);
		list.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("itemimg", R.drawable.icon_browse);
		map3.put("name", "订单历史");
		map3.put("arrow", R.drawable.list_arrow);
		list.add(map3);

		
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("itemimg", R.drawable.icon_myinfo);
		map4.put("name", "我的资料");
		map4.put("arrow", R.drawable.list_arrow);
		list.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("itemimg", R.drawable.icon_browse);
		map5.put("name", "密码修改");
		map5.put("arrow", R.drawable.list_arrow);
		list.add(map5);

		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("itemimg", R.drawable.icon_browse);
		map6.put("name", "手机修改");
		map6.put("arrow", R.drawable.list_arrow);
		list.add(map6);

		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("itemimg", R.drawable.icon_browse);
		map7.put("name", "自助还书");
		map7.put("arrow", R.drawable.list_arrow);
		list.add(map7);

		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("itemimg", R.drawable.icon_browse);
		map8.put("name", "问题反馈");
		map8.put("arrow", R.drawable.list_arrow);
		list.add(map8);
		
		Map<String, Object> map9 = new HashMap<String, Object>();
		map9.put("itemimg", R.drawable.launcher);
		map9.put("name", "软件版本: " +AppUtility.getVersionName(getActivity()));
		// The version row uses 0 as its arrow, which is passed to background like the drawable
		// ids.
		map9.put("arrow",0);
		list.add(map9);
		
		
		return list;
	}


	private List<Map<String, Object>> getGridMapData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("isReadImg", R.drawable.icon_unread);
		map.put("name", "我的收藏");
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("isReadImg", R.drawable.icon_unread);
		map1.put("name", "通知消息");
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("isReadImg", R.drawable.icon_unread);
		map2.put("name", "我的取书点");
		list.add(map2);

		return list;
	}

	public void onLogout(View view) {
		// Only acts when a user is held. The account name is cleared here right after MainActivity
		// starts the logout.
		if (AppUtility.user != null) {
			MainActivity.mainact.launchLogout();
			aq.id(R.id.myaccount).text("");
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Only a successful login leads to a replay. Other successful handles are ignored, and any
		// failure shows the returned message as a toast.
		if (success == 1) {

			switch (handle) {
			case ApiHelper.HANDLE_LOGIN:
			{
				// The login result is handed to an AsyncTask so that the replayed click runs in
				// onPostExecute, on the UI thread.
				new DeliverEventTask().execute(1);
			}
				break;
			default:
				break;
			}
		} else {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}

	private class DataAdapter extends PageAdapter<Map<String, Object>> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Map<String, Object> mp = getItem(position);

			if (mp == null) {
				return getEmptyView(parent);
			} else {
				if (convertView == null)
					convertView = aqL.inflate(convertView,
							R.layout.item_n_settings, parent);

				// aq2.recycle points the helper at the row being reused, so each bind writes into
				// that row's own views.
				PQuery aq3 = aq2.recycle(convertView);
				aq3.id(R.id.itemimg).background(
						((Integer) mp.get("itemimg")).intValue());
				aq3.id(R.id.name).text((String) mp.get("name"));
				aq3.id(R.id.arrow).background(
						((Integer) mp.get("arrow")).intValue());

				return convertView;
			}
		}
	}

	private class GridDataAdapter extends PageAdapter<Map<String, Object>> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Map<String, Object> mp = getItem(position);

			if (mp == null) {
				return getEmptyView(parent);
			} else {
				if (convertView == null)
					convertView = aqL1.inflate(convertView,
							R.layout.item_new_grid_mylib, parent);

				PQuery aq3 = aq2.recycle(convertView);
				aq3.id(R.id.isReadImg).background(
						((Integer) mp.get("isReadImg")).intValue());
				aq3.id(R.id.name).text((String) mp.get("name"));

				// Tiles have no "number" key until refreshView fills it, so the value can be null
				// on the first render.
				String sValue = (String) mp.get("number");
				if (sValue != null) {
					aq3.id(R.id.number).text(sValue);
				} else {
					aq3.id(R.id.number).text("");
				}

				aq3.id(R.id.number).text(sValue);
				// The indicator image is shown only on the notifications tile, and only when its
				// counter is not "0".
				if (position == 1 && !sValue.equals("0")) { // 通知消息
					aq3.id(R.id.isReadImg).visibility(View.VISIBLE);
				} else {
					aq3.id(R.id.isReadImg).visibility(View.GONE);
				}

				return convertView;
			}
		}
	}

	/**
	 * The background step only records the code. onPostExecute runs on the UI thread and repeats
	 * the last tapped tile or row: clickGridItem(postAction) or clickItem(postAction).
	 */
	private class DeliverEventTask extends AsyncTask<Integer, Integer, Long> {
		int code = 0;

		@Override
		protected Long doInBackground(Integer... urls) {
			// The passed code is kept on the task. The background step returns 0 and does no other
			// work.
			code = urls[0];
			return (long) 0;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			// postGrid decides whether the replay goes through the grid or the list dispatcher
			// with the same stored position.
			if (postGrid)
				clickGridItem(postAction);
			else
				clickItem(postAction);
		}

	}

}
