/*
 * Lists the user's past orders in an expandable list, with each order as a group and its items as
 * children. The data lives in the shared MyOrderItems from AppUtility.getMyHistoryOrder().
 * OrderAdapter reads it on every call instead of keeping a copy, so after an ApiHelper request
 * fills it, onApiReturn only needs refreshView to redraw. On start, the date fields are set to
 * fifteen days ago and today, and orders for that range are requested if a user is logged in. The
 * query button clears the list and requests again using the dates as they now stand. Expanding an
 * order that is not yet checked requests its items.
 */
package com.renlavan.mylib.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.MyOrderItems;
import com.renlavan.mylib.data.Order;
import com.renlavan.mylib.data.Orderitem;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.FormatUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class HistoryOrderFragment extends Fragment implements
		View.OnClickListener,
		ApiHelper.OnApiCallback,
		View.OnCreateContextMenuListener,
		ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener,
		View.OnTouchListener {

	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aq4 = null; //for Group
	protected PQuery aqL = null;
	private View myview = null;
	private MyActivity act = null;

	private ApiHelper apihelper = null;

	private EditText etStartDate;
	private EditText etEndDate;

	public HistoryOrderFragment() {

	}

	/**
	 * Returns a fixed message for a status code. Codes 1055 and 1 share one text, and any other
	 * code gives an empty string.
	 */
	private String getErrorMsg(int code) {
		if (code == 1055 || code == 1){
			return "您的书已经准备好，将于2个工作日内发送。";
		}
        if (code == 1054){
        	return "工作人员正在为您找书.请耐心等他通知。";
        }
        if (code == 1056){
        	return "非常抱歉，您选的书我们没有找到，请选择其他书。";
        }
		return "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_history_order, container,
				false);
		// The host must be a MyActivity, and onApiReturn later also needs it to be a
		// HistoryOrderActivity.
		act = (MyActivity) getActivity();

		this.aq = new PQuery(act, view);
		this.aq2 = new PQuery(act, view);
		this.aq4 = new PQuery(act, view);
		this.aqL = new PQuery(act, view);

		apihelper = new ApiHelper(this, act, act
				.findViewById(R.id.progressbar));
		myview = view;

		// The query button sends clicks to onClick, which reruns the search.
		myview.findViewById(R.id.queryOrder).setOnClickListener(this);

		// initView runs after myview is assigned, because initDate finds the date fields through
		// it.
		initView();

		return view;

	}

	private void initDate(){

		etStartDate = (EditText) myview.findViewById(R.id.et_startdate);
		etEndDate = (EditText) myview.findViewById(R.id.et_enddate);

		// The touch listener replaces typing in both fields with a date-picker dialog.
		etStartDate.setOnTouchListener(this);
		etEndDate.setOnTouchListener(this);

		Date curDate = new Date();

		// This is the same yyyy-MM-dd form the picker writes, so both fields always send one
		// format to the API.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(curDate);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// Calendar.add rolls back across month and year boundaries. For example, day 15 or earlier
		// of a month gives a start date in the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -15);

		//在这里得出十五天前的时间
		String startDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

		etStartDate.setText(startDate);

		etEndDate.setText(date);

	}

    private void initView() {

		// The adapter must exist before any API reply calls refreshView, and the date fields must
		// be filled before the request reads them.
		initList();

		initDate();

		MyOrderItems myOrders = AppUtility.getMyHistoryOrder();

		List<Order> obks = myOrders.getItems();

		// With no logged-in user, no request is sent, and the list shows whatever the shared store
		// already holds.
		if (AppUtility.user != null) {
			try {
				apihelper.startObtainHistoryOrder(etStartDate.getText().toString(), etEndDate.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDestroyView() {
		aq.dismiss();
		aq2.dismiss();
		aq4.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}

	private OrderAdapter orderAdapter = null;
    void initList() {

		orderAdapter=new OrderAdapter();

		aqL.id(R.id.historyorder_list);
		// The list is set up through aqL and then taken as an ExpandableListView, so the group and
		// child listeners can be attached.
		ExpandableListView el = (ExpandableListView) aqL
				.adapter(orderAdapter)
				.scrolledBottom(this, "scrolledBottom")
				.getView();
		el.setOnGroupClickListener(this);
		el.setOnChildClickListener(this);
	}

	private void setContextMenu(){
		ExpandableListView el = (ExpandableListView) aqL.getView();
		// Makes this fragment the source of the list's context menu.
		el.setOnCreateContextMenuListener(this);
	}


	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning false leaves child clicks to the list's default handling.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
		Order o1 = myOrders.getItem(groupPosition);
		// Items are fetched only for an order not yet marked checked. Returning false still lets
		// the group expand or collapse as usual.
		if (!o1.isChecked()) {
			String orderId = o1.getOrderId();
			try {
				apihelper.startObtainHistoryOrderitem(orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The dialog opens only on ACTION_DOWN. Every event returns true, so the field never
		// handles the touch by itself.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			View dialogView = View.inflate(getActivity(), R.layout.date_dialog, null);
			final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
			builder.setView(dialogView);

			final Calendar cal = Calendar.getInstance();
			// The picker always opens on today's date, not on the date already in the field.
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), null);

			if (v.getId() == R.id.et_startdate) {
				int inType = etStartDate.getInputType();

				// The input type is set to TYPE_NULL only while the touch is forwarded, so the
				// field gets focus and a cursor without bringing up the soft keyboard. The
				// original type is then restored.
				etStartDate.setInputType(InputType.TYPE_NULL);

				etStartDate.onTouchEvent(event);

				etStartDate.setInputType(inType);

				etStartDate.setSelection(etStartDate.getText().length());

				builder.setTitle("选取起始时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();

						// DatePicker months start at 0, hence the +1. For example, month 2 and day
						// 7 become "-03-07" after %02d pads both to two digits.
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));

						etStartDate.setText(sb);

						// After a start date is chosen, focus moves on to the end date.
						etEndDate.requestFocus();

						dialog.cancel();
					}
				});

			}

			else if (v.getId() == R.id.et_enddate) {
				int inType = etEndDate.getInputType();

				etEndDate.setInputType(InputType.TYPE_NULL);

				etEndDate.onTouchEvent(event);

				etEndDate.setInputType(inType);

				etEndDate.setSelection(etEndDate.getText().length());

				builder.setTitle("选取结束时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

			// Title and OK button come from whichever field was touched. Any other view gets a
			// bare dialog.
			Dialog dialog = builder.create();
			dialog.show();
		}

		return true;
	}


	/*
	 * Handle context menu items
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Position -1 means no list row and is passed up. Every menu item also goes to super,
		// since no case is handled here.
		int MID = info.position;
		if (-1 == MID){
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
		default:
			return super.onContextItemSelected(item);
		}
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}


    @Override
    public void onClick(View v) {


		MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
		// Old rows are dropped in place in the shared list, which the adapter reads directly.
		List<Order> recbooks = myOrders.getItems();

		// The shared order list is emptied before the new request, so old rows do not stay
		// alongside new results, and the list view is told so that no open order is drawn.
		if (recbooks != null) {
			recbooks.clear();
			refreshView();
		}
		try{
			apihelper.startObtainHistoryOrder(etStartDate.getText().toString(), etEndDate.getText().toString());
		}catch (JSONException e)
		{
			e.printStackTrace();
		}


	}

    @Override
    public void onApiReturn(int handle, int success, String msg) {
    	// Codes 100 and 110 end the host with a timeout or a kick-off result. They return before
    	// the handle is checked, whatever request produced them.
    	if (success == 100 || success == 110){
    		HistoryOrderActivity mainact = (HistoryOrderActivity)getActivity();
    		if (success == 100){
    			mainact.finishView(Constants.RESULT_SESSION_TIMEOUT);
    		}
    		if (success == 110){
    			mainact.finishView(Constants.RESULT_SESSION_KICKOFF);
    		}
    		return;
    	}
		switch (handle) {
        case ApiHelper.HANDLE_LOGIN:
			try {
				// After a login reply, the order items are fetched next.
				apihelper.startObtainOrderitem();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

        case ApiHelper.HANDLE_ORDER_HISTORY:
        		// Only success == 1 counts as success. Any other value shows a dialog with the
        		// API's msg added to the text.
        		if (success == 1) {
        			refreshView();
        		}
        		else{
					new AlertDialog.Builder(act).setTitle(
							"历史订单").setMessage("取得历史订单失败，错误消息：。" + msg)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
                                                            int which) {
										}
									}).show();
				}
        	break;
        case ApiHelper.HANDLE_ORDER_HISTORYITEMS:
			if (success == 1) {
				refreshView();
			}
			else{
				new AlertDialog.Builder(act).setTitle(
						"历史订单").setMessage("取得历史记录失败，错误消息：。" + msg)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
                                                        int which) {
									}
								}).show();
			}
			break;
        default:
        	break;
        }


    }

	public void refreshView() {

		// The adapter keeps no data of its own, so this tells the list to re-read the shared order
		// store.
		orderAdapter
				.notifyDataSetChanged();

	}

	/**
	 * A new placeholder for every null row, so it never gets a second parent or outlives its
	 * activity.
	 */
	public static View getEmptyView(View parent) {
		return new View(parent.getContext());
	}

	/**
	 * Group positions index the shared order list, and children index each order's item list. Ids
	 * are just positions, which is why hasStableIds is false.
	 */
	public class OrderAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
        	
        	MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			Order o1 = myOrders.getItem(groupPosition);
			
			List<Orderitem> oil = o1.getOrderList();
			if (oil == null){
				// Returns null while the order's items have not been loaded.
				return null;
			}
			return oil.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
        	MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			Order o1 = myOrders.getItem(groupPosition);
			
			// Children are counted by getItemSize, but getChildView indexes getOrderList at the
			// same positions, so both must agree in length.
			return o1.getItemSize();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        	PQuery aq3;
			MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			Order o1 = myOrders.getItem(groupPosition);
			
			List<Orderitem> oil = o1.getOrderList();
			if (oil == null){
	            // Until items arrive, each child slot gets a placeholder view.
	            return getEmptyView(parent);
			}
			Orderitem bk = oil.get(childPosition);

            if (bk == null) {
                return getEmptyView(parent);
            }

            if (convertView == null) {
                convertView = aqL.inflate(convertView,
                        R.layout.item_new_history_order, parent);
            }
            // Child rows use aq2 and group rows use aq4, so the two row kinds are never bound
            // through the same helper.
            aq3 = aq2.recycle(convertView);

			String sImage = bk.getBookjpgs();
			String imgUrl;
			// A non-empty file name is joined to a fixed host path and loaded with a progress
			// indicator. An empty or null name shows the no_img drawable.
			if (sImage != null && !sImage.equals("")) {
				imgUrl = String.format("%s/pics/htdocs/%s", "https://books.example",
						sImage);
				aq3.id(R.id.img).progress(R.id.progress)
						.image(imgUrl, false, false);
			} else {
				aq3.id(R.id.img).image(R.drawable.no_img);
			}

            
            aq3.id(R.id.book_title).text(bk.getTitle());
            aq3.id(R.id.book_author).text(bk.getAuthor());
            aq3.id(R.id.book_publish).text(bk.getPublisher());
			// The item's status code is turned into text by Order.getItemStatusMessage.
			aq3.id(R.id.order_state).text(Order.getItemStatusMessage(bk.getStatus()));

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
        	MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			return myOrders.getItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
        	MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			// After onClick clears the shared list, this is 0 until new results arrive.
			return myOrders.getItems().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            PQuery aq3;
        	
        	MyOrderItems myOrders = AppUtility.getMyHistoryOrder();
			Order o1 = myOrders.getItem(groupPosition);
            if (o1 == null) {
                return getEmptyView(parent);
            }

            if (convertView == null) {
                convertView = aqL.inflate(convertView, R.layout.item_new_history_order_group,
                        parent);
            }
            aq3 = aq4.recycle(convertView);
            
            // Create and pay dates are both reformatted through FormatUtility before display.
            String sTime = FormatUtility.stringtoDateString(o1.getCreateDate());
            aq3.id(R.id.ordertime).text(sTime);
            aq3.id(R.id.packageid).text(o1.getPackageId());
            String sTime1 = FormatUtility.stringtoDateString(o1.getPayDate());
            aq3.id(R.id.orderoptime).text(sTime1);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are selectable so that onChildClick is called for them.
            return true;
        }
    }

}
