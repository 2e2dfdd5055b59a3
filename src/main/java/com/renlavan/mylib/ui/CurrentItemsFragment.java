/*
 * Shows the signed-in user's currently borrowed and reserved books in a pull-to-refresh list and
 * lets the user cancel or reserve them. Creating the view builds the list and its header, then
 * asks ApiHelper for the current items; ApiHelper reports back through onApiReturn, which edits
 * the shared MyOrderItems held by AppUtility and redraws the list through refreshView. Row actions
 * come from a long-press context menu or from a left swipe that reveals a row's delete button. The
 * touch handler records the row under the finger, and the button and menu handlers then read that
 * row. The flags inAjax and inRefresh tie a pull gesture to the request it starts.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.MyOrderItems;
import com.renlavan.mylib.data.Order;
import com.renlavan.mylib.data.Orderitem;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.FormatUtility;

import java.util.List;

import org.json.JSONException;

public class CurrentItemsFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback, View.OnTouchListener, View.OnCreateContextMenuListener {
	/**
	 * Three query helpers bound to the fragment view; aqL is rebound to the refreshable ListView
	 * in initPullList, and aq2 is recycled onto each row and onto the header.
	 */
	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview = null;
	private MyActivity act = null;
	private View header = null;
	private ApiHelper apihelper = null;
	private OrderitemsAdapter recAdapter = null;
	/**
	 * Set to 1 while a current-items request is in flight and cleared by onApiReturn; GetDataTask
	 * reads it so that a pull does not start a second request.
	 */
	private int inAjax = 0;
	/**
	 * Set to 1 when a pull gesture started a request, so onApiReturn knows it must close the
	 * refresh indicator.
	 */
	private int inRefresh = 0;
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv;
	/**
	 * The down and up touch points and the list positions under them, written by onTouch and read
	 * by the swipe check and by ondelbtnClick.
	 */
	private int pointX;
	private int pointY;
	private int position;
	private int endX;
	private int endY;
	private int clickPos;
	/**
	 * The delete button currently revealed by a swipe, kept so the next touch-down can hide it
	 * again.
	 */
	private Button curDel_btn;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_new_currentitems, container, false);		
		act = (MyActivity) getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);

		// The fragment is the callback for every request, and the request progress is shown on the
		// activity's progress bar.
		apihelper = new ApiHelper(this, act, act.findViewById(R.id.progressbar));
		
		this.myview = view;
		initView();
		
		return view;
	}
	
	/**
	 * Styles the tab row, builds the list, writes the header count, and then starts the first
	 * load. The header only exists after initPullList, so the call order here matters.
	 */
	private void initView() {
		TextView currentOrder = (TextView) myview.findViewById(R.id.current_oder);
		TextView currentItems = (TextView) myview.findViewById(R.id.current_items);
		View tabLinear = myview.findViewById(R.id.tab_linear);
		currentOrder.setClickable(true);
		currentOrder.setOnClickListener(this);

		currentItems.setTextColor(0xff009c70);
		tabLinear.setVisibility(View.VISIBLE);
		initPullList();
		MyOrderItems border = AppUtility.getMyCurrentItems();
		List<Order> borders = AppUtility.getMyCurrentItems().getItems();
		TextView tv = (TextView) header.findViewById(R.id.text_noti);
		int bcount = 0;
		if(header!=null && tv!=null)
		{
			// Starts at zero books; refreshView rewrites this line with the real count once the
			// items arrive.
			String text = String.format("当前借阅：%d本书", bcount);
			tv.setText(text);
		}
		refreshApi();
	}

	/**
	 * Marks a request as in flight before starting it. A JSONException while the request is built
	 * is only printed, and inAjax then stays 1.
	 */
	private void refreshApi() {
		try {
			inAjax = 1;
			// 获取当前在借的图书
			apihelper.startObtainCurrentItems();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Dismisses the helpers that may hold dialogs tied to this view, before the view is torn
		// down.
		aq.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}


	/**
	 * Binds the adapter to a plain list with id book_list, wiring the same scroll, click,
	 * context-menu and touch handlers that initPullList wires on the pull-to-refresh list.
	 */
	void initList() {
		recAdapter = new OrderitemsAdapter();
		recAdapter.clear();

		aqL.id(R.id.book_list).adapter(recAdapter).scrolledBottom(this, "scrolledBottom").itemClicked(this, "itemClicked");
		aqL.getView().setOnCreateContextMenuListener(this);
		aqL.getView().setOnTouchListener(this);
		lv = aqL.getListView();
	}
	
	private void initPullList() {
		recAdapter = new OrderitemsAdapter();
		recAdapter.clear();

		mPullRefreshListView = (PullToRefreshListView) myview.findViewById(R.id.pull_book_list);
		// A pull stamps the last-updated label with the current date and time, and GetDataTask
		// then decides whether to start a request.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				new GetDataTask().execute();
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Rebinds aqL to the inner ListView, so the inflate, adapter and listView calls after this
		// point act on that list.
		aqL = new PQuery(act, actualListView);
		lv = actualListView;
		
		// The header is added only once, so rebuilding the list does not stack extra header rows.
		if (header == null) {
			header = aqL.inflate(null, R.layout.header_query, null);
			actualListView.addHeaderView(header);
		}

		aqL.adapter(recAdapter)
		.scrolledBottom(this, "scrolledBottom")
		.itemClicked(this, "itemClicked");

		if (header!=null) {
			aq2.id(header).clicked(this, "notiClicked");
		}

		actualListView.setOnCreateContextMenuListener(this);
		actualListView.setOnTouchListener(this);
	}	

	/**
	 * Renders one book row per Orderitem. A null item gives the adapter's empty view instead.
	 */
	private class OrderitemsAdapter extends PageAdapter<Orderitem> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Orderitem bk = getItem(position);

			if (bk == null) {
				return getEmptyView(parent);
			}

			if (convertView == null) {
				convertView = aqL.inflate(convertView, R.layout.item_new_currentitems, parent);
			}

			// Points the shared aq2 helper at this row, so the id lookups below resolve inside the
			// recycled view.
			PQuery aq3 = aq2.recycle(convertView);

			String sImage = bk.getBookjpgs();
			// Only a non-empty path that starts with "/" is loaded from the server; any other
			// value shows the no_img placeholder.
			if (sImage == null || sImage.equals("") ||!sImage.startsWith("/")) {
				aq3.id(R.id.img).progress(R.id.progress).image(R.drawable.no_img);
			} else {
				String imgUrl = String.format("%s/pics/htdocs/%s", "https://library.example", sImage);
				aq3.id(R.id.img).progress(R.id.progress).image(imgUrl, false, false);
			}

			aq3.id(R.id.icon_state).visibility(View.VISIBLE);
			aq3.id(R.id.book_title).text(bk.getTitle());
			aq3.id(R.id.book_author).text(bk.getAuthor());
			aq3.id(R.id.book_publish).text(bk.getPublisher());
			
			String sStatus = Order.getItemStatusMessage(bk.getStatus());
			
			aq3.id(R.id.order_state).text(sStatus);

			String getDate = bk.getGetBookDate();
			String sTime = "";
			// Without a date the time is blanked, so a recycled row never keeps its previous time.
			if (getDate != null && !getDate.equals("")) {
				sTime  = FormatUtility.stringtoDateString(getDate);
			}
			aq3.id(R.id.order_time).text(sTime);

			// Each row's delete button calls ondelbtnClick by name. The button does not carry its
			// row; the handler reads clickPos from the last touch instead.
			aq3.id(R.id.del_btn).clicked(CurrentItemsFragment.this, "ondelbtnClick");
			return convertView;
		}
	}

	
	public void scrolledBottom(AbsListView view, int scrollState) {
	}
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id)
	{
	}
	@Override
	public void onClick(View v) {
		// Only the current-orders tab label registers this listener, so any click switches the
		// main activity to the orders page.
		MainActivity.mainact.doSwitch	(MainActivity.INDEX_MYORDER_ORDERS);
	}
	
	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Closes the pull indicator whatever the outcome, once a pull-started request returns.
		if(inRefresh==1)
		{
			inRefresh = 0;
			mPullRefreshListView.onRefreshComplete();
		}
		inAjax=0;

		// Codes 100 and 110 are passed to the main activity's session handling and skip the
		// per-request handling below.
		if (success == 100 || success == 110) {
			MainActivity.mainact.handleSessionOut(success);
		} else {
			switch (handle) {

			case ApiHelper.HANDLE_DEL_ORDER:
			case ApiHelper.HANDLE_RESERVE_DEL:
			case ApiHelper.HANDLE_CANCEL_BORROW:
			case ApiHelper.HANDLE_CANCEL_RESERVE:
				if (success == 1) {
					MyOrderItems myorder = AppUtility.getMyCurrentItems();
					List<Orderitem> olist;
					List<Order> myo = myorder.getItems();
					boolean isDeleted = false;
					if(myo!=null){
						// Removes the first item whose ID equals msg, then leaves both loops at
						// once. Breaking right after the remove keeps the for-each from advancing
						// over the list it has just changed.
						for(Order oneOrder : myo){ 
							olist =  oneOrder.getOrderList();
							if(olist!=null)
								for(Orderitem oi : olist){
									if(oi.getItemID().equals(msg))
									{
										olist.remove(oi);
										isDeleted = true;
										break;
									}
								}
							if(isDeleted)
								break;
						}
					}
					if (handle == ApiHelper.HANDLE_CANCEL_BORROW) 
						Toast.makeText(getActivity(), "取消借阅成功", Toast.LENGTH_LONG).show();
					if (handle == ApiHelper.HANDLE_CANCEL_RESERVE) 
						Toast.makeText(getActivity(), "取消预约成功", Toast.LENGTH_LONG).show();
					// Redraws from the edited local data without asking the server again.
					refreshView();
				} else {
					if (handle == ApiHelper.HANDLE_CANCEL_BORROW) 
						Toast.makeText(getActivity(), "取消借阅失败,原因:" + msg, Toast.LENGTH_LONG).show();
					if (handle == ApiHelper.HANDLE_CANCEL_RESERVE) 
						Toast.makeText(getActivity(), "取消预约失败,原因：" + msg, Toast.LENGTH_LONG).show();

				}
				break;
				// 对预约图书进行预约
			case ApiHelper.HANDLE_RESERVE_ORDER:
				if (success == 1) {
					MyOrderItems myorder = AppUtility.getMyCurrentItems();
					List<Order> myo = myorder.getItems();
					List<Orderitem> olist;
					boolean isDeleted = false;
					if(myo!=null){
						for(Order oneOrder : myo){ 
							olist =  oneOrder.getOrderList();
							if(olist!=null)
								for(Orderitem oi : olist){
									if(oi.getItemID().equals(msg))
									{
										olist.remove(oi);
										isDeleted = true;
										break;
									}
								}
							if(isDeleted)
								break;
						}
					}
					Toast.makeText(getActivity(), "预约成功。当图书归还后将为您办理借阅手续。", Toast.LENGTH_LONG).show();
					refreshView();
				} else {
					Toast.makeText(getActivity(), "预约失败," + msg, Toast.LENGTH_LONG).show();
				}
				break;
			// A successful load only redraws; a failed load leaves the old rows in place.
			case ApiHelper.HANDLE_CURRENT_ITEMS:
				if (success == 1) {
					refreshView();
				}
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Shows only the items of the first Order in the shared data, and sets the header count from
	 * the adapter. For example, 3 items in the first order give a count of 3. If there are no
	 * orders, the adapter is just cleared.
	 */
	public void refreshView(){
		MyOrderItems borders = AppUtility.getMyCurrentItems();

		if (borders != null) {
			List<Order> olist = borders.getItems();
			recAdapter.clear();
			TextView tv = (TextView) header.findViewById(R.id.text_noti);
			if(olist!=null &&olist.size()>0)
			{
				List<Orderitem> recbooks = olist.get(0).getOrderList();
				recAdapter.add(recbooks,"next");
				if(header!=null && tv!=null)
				{
					String text = String.format("当前借阅：%d本书", recAdapter.getCount());
					tv.setText(text);
				}
			}
			recAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Status 20 sends a reservation cancel and status 0 sends a borrow cancel; any other status
	 * sends nothing. The result arrives later in onApiReturn.
	 */
	void cancelOrderitem(Orderitem item) {
		try {
			if (item!=null){
				if(item.getStatus()==20){
					apihelper.cancelReserveitem(item.getItemID());
				}else if(item.getStatus()==0) {
					apihelper.cancelBorrowOrderitem(item.getItemID());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only status 30 items can be reserved; the request uses the signed-in user's district and
	 * apartment with the item's library code.
	 */
	void reserveOrderitem(Orderitem item) {
		try {
			if (item!=null && item.getStatus()==30){
				apihelper.reserveOrderitem(item.getBookID(), AppUtility.user.getUserDistrict(), AppUtility.user.getUserAppartment(), item.getLibCode());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		ListView view = (ListView) v;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// List positions count the two header rows, so position 3 maps to adapter item 1.
		Orderitem item = recAdapter.getItem(acmi.position - 2);
		// The two header rows (positions 0 and 1) have no item and get no menu.
		if (item == null)
			return;

		menu.setHeaderTitle("选择操作");
		if(item.getStatus()==20){
			// Menu id 0 means cancel, for status 20 or 0; id 1 means reserve, for status 30.
			// onContextItemSelected dispatches on these ids.
			menu.add(0, 0, 0, "取消当前预约：" + item.getTitle());
		}else if(item.getStatus()==0) {
			menu.add(0, 0, 0, "取消当前借阅：" + item.getTitle());
		}else if(item.getStatus()==30) {
			menu.add(0, 1, 0, "我要预约：" + item.getTitle());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Converts the list position to an adapter index. A result of -1 is the header row just
		// above the items, which has no item.
		int MID = info.position-2;

		if (-1 == MID)
			return super.onContextItemSelected(item);

		Orderitem oi = recAdapter.getItem(MID);

		switch (item.getItemId()) {
		case 0:
			cancelOrderitem(oi);
			break;
		case 1:
			reserveOrderitem(oi);
			break;	
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Returns false so the list still gets every event for clicks, scrolling and long-press menus.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){  
		case MotionEvent.ACTION_DOWN:  
			pointX = (int) event.getX();  
			pointY = (int)event.getY();  
			int pos = lv.pointToPosition(pointX, pointY); 
			position = pos;
			if(curDel_btn!=null)
				curDel_btn.setVisibility(View.GONE);
			break;  
		case  MotionEvent.ACTION_UP:  
			endX  =  (int) event.getX();  
			endY =  (int) event.getY();  
			int pos2 = lv.pointToPosition(endX, endY);
			clickPos = pos2;
			// A swipe counts when the finger moves left by more than 30 px and ends on the same
			// row where it started. For example, down at x=200 and up at x=150 moves 50 px and
			// reveals the button.
			if(pointX-endX>30 && position==pos2&& position!=-1)
			{
				int visibleFirstPosi = lv.getFirstVisiblePosition();
				Orderitem oi = recAdapter.getItem(position-2);
				if(oi!=null && (oi.getStatus()==20 ||oi.getStatus()==0))
				{
					// Child views are indexed from the first visible row, so the list position
					// minus getFirstVisiblePosition gives the on-screen child.
					Button delbtn = (Button) (lv.getChildAt(position - visibleFirstPosi)).findViewById(R.id.del_btn);
					if(oi.getStatus()==20)
						delbtn.setText("取消预约");
					else
						delbtn.setText("取消借阅");
					delbtn.setVisibility(View.VISIBLE);
					curDel_btn = delbtn;
				}
			}
			break;  
		}  
		return false;
	}
	
	public void ondelbtnClick(View v) {
		// clickPos comes from the ACTION_UP that came just before this click, so it names the row
		// whose button was tapped.
		if(clickPos>=0)
		{
			Orderitem fav = recAdapter.getItem(clickPos-2);
			if (fav != null) {
				new AlertDialog.Builder(getActivity()).setTitle("取消借阅")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("您是否取消借阅")
					.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// The cancel goes out only after the user confirms;
											// the cancel branch of cancelOrderitem picks the kind
											// of cancel from the item's status.
											cancelOrderitem(fav);
											dialog.dismiss();
										}
									})
							.setNegativeButton("不要",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setCancelable(true).show();
			}
			if(!recAdapter.isEmpty())
				curDel_btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does no background work and only hops to the UI thread, where it decides what a pull gesture
	 * does.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// If a request is already running, the indicator is simply closed. Otherwise a new
			// load starts, and inRefresh makes onApiReturn close the indicator.
			if(inAjax==1 || inRefresh==1)
			{
				inRefresh = 0;
				mPullRefreshListView.onRefreshComplete();
			}else{
				refreshApi();
				inRefresh = 1;
				super.onPostExecute(result);
			}
		}
	}
	
}
