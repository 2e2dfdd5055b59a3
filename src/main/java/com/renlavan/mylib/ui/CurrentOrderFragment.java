/*
 * Shows the signed-in user's current library orders as an expandable list, with one group per
 * order and one child row per book, and lets the user cancel a book or ask for an order's box
 * password. Every adapter call reads the shared order list from AppUtility.getMyOrder() directly,
 * so changes made in onApiReturn appear once refreshView calls notifyDataSetChanged. Requests go
 * through ApiHelper and come back in onApiReturn, keyed by a handle type and a result code. The
 * flags inAjax and inRefresh link a pull-to-refresh gesture to the request it starts, so the
 * refresh indicator ends when that request's reply arrives.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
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

public class CurrentOrderFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback, View.OnCreateContextMenuListener, View.OnTouchListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * aq and aq2 wrap the fragment view; aq2 is also recycled onto each list row by the adapters,
     * and aqL wraps the expandable list and is created in initPullList, not here.
     */
    protected PQuery aq = null;
    protected PQuery aq2 = null;
    protected PQuery aqL = null;
    private Button curDel_btn;
    private int endX;
    private int endY;
    private ListView lv;
    private int pointX;
    private int pointY;
    /**
     * List positions under the finger at touch-down and touch-up; onTouch compares them to tell a
     * swipe within one row from a drag across rows.
     */
    private int position;
    private int clickPos;
    private View myview = null;
    private MyActivity act = null;
    private View header = null;
    private ApiHelper apihelper = null;
    private ExpandableOrderAdapter orderAdapter = null;
    private ExpandableListView elv = null;
    private Orderitem delItem = null;
    /**
     * Set to 1 once an order request has been sent and reset to 0 by any API reply.
     */
    private int inAjax = 0;
    /**
     * 1 while a pull-to-refresh waits for its request; onApiReturn clears it and ends the
     * indicator.
     */
    private int inRefresh = 0;
    private PullToRefreshExpandableListView mPullRefreshListView;

    /**
     * Maps a result code to a user message; codes 1 and 1055 share one text, and any code not
     * listed returns an empty message.
     */
    private String getErrorMsg(int nResultCode) {
        String msg = "";
        switch (nResultCode) {
            case 1: /* fall through */
            case 1055:
                msg = "您的书已经准备好，将于2个工作日内发送。";
                break;
            case 1054:
                msg = "工作人员正在为您找书.请耐心等他通知。";
                break;
            case 1056:
                msg = "非常抱歉，您选的书我们没有找到，请选择其他书。";
                break;
            default:
                break;
        }
        return msg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_current_order, container, false);
        act = (MyActivity)getActivity();
        aq = new PQuery(act, view);
        aq2 = new PQuery(act, view);
        apihelper = new ApiHelper(this, act, act.findViewById(R.id.progressbar));
        // initView reads myview, so it has to be stored before initView runs.
        myview = view;
        initView();
        return view;
    }


    /**
     * Marks the orders tab as current, makes the items tab switch screens, builds the list, shows
     * a count of 0 in the header until data arrives, and then asks for the orders.
     */
    private void initView() {
        TextView currentOrder = (TextView)myview.findViewById(R.id.current_oder);
        TextView currentItems = (TextView)myview.findViewById(R.id.current_items);
        View tabLinear = myview.findViewById(R.id.tab_linear);
        currentItems.setClickable(true);
        currentItems.setOnClickListener(this);
        currentOrder.setTextColor(0xFF009C70);
        tabLinear.setVisibility(View.VISIBLE);

        initPullList();

        MyOrderItems myOrders = AppUtility.getMyOrder();
        List<Order> myo = myOrders.getItems();

        if (header != null) {
            TextView tv = (TextView)header.findViewById(R.id.text_noti);
            if (tv != null) {
                String text = String.format("当前%d个订单", 0);
                tv.setText(text);
            }
        }
        // The header text is replaced with the real count by refreshView once the order reply
        // succeeds.
        refreshApi();
    }

    @Override
    public void onDestroyView() {
        // aqL is created in initPullList, so this relies on the view having been built through
        // initView.
        aq.dismiss();
        aq2.dismiss();
        aqL.dismiss();
        super.onDestroyView();
        AQUtility.debug("QueryFragment","onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AQUtility.debug("QueryFragment","onDestroy");
    }

    /**
     * Replaces the adapter with a new one and attaches the same click and context-menu listeners
     * that initPullList attaches.
     */
    void initList() {
        orderAdapter = new ExpandableOrderAdapter();
        aqL.adapter(orderAdapter);
        elv = (ExpandableListView)aqL.getView();
        elv.setOnGroupClickListener(this);
        elv.setOnChildClickListener(this);
        elv.setOnCreateContextMenuListener(this);

    }
    /**
     * Sends the order request only when a user is signed in; with no user nothing is sent and
     * inAjax keeps its value.
     */
    public void refreshApi() {
        if (AppUtility.user != null) {
            try {
                apihelper.startObtainOrderitem();
                // Set only after the call returns without a JSONException, so a failed send leaves
                // no request marked as pending.
                inAjax = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects the pull gesture to GetDataTask and sets up the inner ExpandableListView with the
     * header, adapter and listeners.
     */
    public void initPullList() {
        mPullRefreshListView = (PullToRefreshExpandableListView)myview.findViewById(R.id.pull_order_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                new GetDataTask().execute();
            }
        });
        elv = mPullRefreshListView.getRefreshableView();
        orderAdapter = new ExpandableOrderAdapter();
        aqL = new PQuery(act, elv);
        // The header is added once and before the adapter is set, which older ListView versions
        // require for header views.
        if (header == null) {
            header = aqL.inflate(null, R.layout.header_myorder, null);
            elv.addHeaderView(header);
        }
        if (header != null) {
            aq2.id(header).clicked(this, "notiClicked");
        }
        aqL.adapter(orderAdapter);
        elv.setOnGroupClickListener(this);
        elv.setOnChildClickListener(this);
        elv.setOnCreateContextMenuListener(this);

    }

    /**
     * Returning true consumes the group click, so groups do not collapse; refreshView expands
     * every group after each update.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    /**
     * Builds a one-entry menu for a book row: status 20 offers to cancel a reservation and status
     * 0 offers to cancel a borrow, both with item id 0, which onContextItemSelected handles.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child;
        Order theOrder;
        Orderitem item;

        MyOrderItems myOrders;
        List<Order> myo;
        // Long-pressing a group row adds nothing to the menu.
        if (type == android.widget.ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            myOrders = AppUtility.getMyOrder();
            myo = myOrders.getItems();
            if (myo != null && myo.size()>0) {
                theOrder = myo.get(group);
                item = theOrder.getOrderList().get(child);
                menu.setHeaderTitle("选择操作");
                // A book with any other status gets only the header title and no entry.
                if (item.getStatus().intValue() == 20) {
                    menu.add(0, 0, 0, "取消当前预约：" + item.getTitle());
                }
                else if (item.getStatus().intValue() == 0) {
                    menu.add(0, 0, 0, "取消当前借阅：" + item.getTitle());
                }
            }
        }
    }

    /**
     * Entry 0 of a child row's menu cancels that row's item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == 0 && ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            cancelOrderitem((Orderitem)orderAdapter.getChild(ExpandableListView.getPackedPositionGroup(info.packedPosition), ExpandableListView.getPackedPositionChild(info.packedPosition)));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        //do nothing
        return false;
    }

    /**
     * Sends the cancel request that fits the book's status (20 for a reservation, 0 for a borrow);
     * the reply reaches onApiReturn, which drops the book from the shared list.
     */
    void cancelOrderitem(Orderitem item) {

        if (item != null) {
            try {
                if (item.getStatus().intValue() == 20) {
                    apihelper.cancelReserveitem(item.getItemID());
                }
                else if (item.getStatus().intValue() == 0) {
                    apihelper.cancelBorrowOrderitem(item.getItemID());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the password only for a delivered order; any other status shows an information
     * dialog and sends nothing.
     */
    public void getBoxPwd(Order item) {
        if (item != null) {
            try {
                // Trimmed like in the group view. A password is only requested for status "4".
                if (item.getOrderStatus().trim().equals("4")) {
                    apihelper.getBoxPwd(item.getOrderId());
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("获取开箱密码")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage("已经送到取书点的书才可获取取包裹密码")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            })
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Only the items tab text is registered with this listener in the shown code, so any click
        // here switches to the items screen.
        MainActivity.mainact.doSwitch(MainActivity.INDEX_MYORDER_ITEMS);

    }

    @Override
    public void onApiReturn(int type, int success, String msg) {
        // A reply to a pull refresh ends the indicator before anything else, even when the reply
        // is an error.
        if (inRefresh == 1) {
            inRefresh = 0;
            mPullRefreshListView.onRefreshComplete();
        }
        inAjax = 0;
        // Codes 100 and 110 mean the session is no longer valid; the activity handles them, and no
        // per-request handling runs.
        if (success == 100 || success == 110) {
            MainActivity.mainact.handleSessionOut(success);
            return;
        }
        switch (type) {
            case ApiHelper.HANDLE_LOGIN:
                try {
                    // After a login reply the order list is requested again without waiting for
                    // the user.
                    apihelper.startObtainOrderitem();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case ApiHelper.HANDLE_ACTIVE_ORDER:
                if (success == 1) {
                    refreshView();
                }
                break;
            case ApiHelper.HANDLE_DEL_ORDER:
            case ApiHelper.HANDLE_RESERVE_DEL:
            case ApiHelper.HANDLE_CANCEL_BORROW:
            case ApiHelper.HANDLE_CANCEL_RESERVE:
                if (success == 1) {
                    // For a successful cancel or delete, msg carries the item id; the first book
                    // with that id in any order is removed from the shared list.
                    boolean stop = false;

                    MyOrderItems myOrders = AppUtility.getMyOrder();
                    List<Order> myo = myOrders.getItems();
                    if (myo != null) {
                        for (Order oneOrder : myo) {
                            List<Orderitem> olist = oneOrder.getOrderList();
                            if (olist != null) {
                                for (Orderitem oi: olist) {
                                    if (oi.getItemID().equals(msg)) {
                                        // The inner loop breaks right after remove, because going
                                        // on with the for-each after a removal would throw
                                        // ConcurrentModificationException; stop then ends the
                                        // outer loop.
                                        olist.remove(oi);
                                        stop = true;
                                        break;
                                    }
                                }
                                if (stop) {
                                    break;
                                }
                            }
                        }
                    }
                    // The view is refreshed even when no book matched msg.
                    refreshView();
                }
                break;
            case ApiHelper.HANDLE_BOX_PWD:
                if (success == 1) {
                    // On success msg holds the password, which is shown before the screen switches
                    // to the orders view.
                    Toast.makeText(getActivity(), "取包裹密码为：" + msg, Toast.LENGTH_LONG).show();
                    MainActivity.mainact.doSwitch(MainActivity.INDEX_MYORDER_ORDERS);
                } else {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the list from the shared data, expands every group so all books stay visible, and
     * writes the order count into the header; with 3 orders, groups 0 to 2 are expanded.
     */
    public void refreshView() {
        MyOrderItems myOrders = AppUtility.getMyOrder();
        List<Order> myo = myOrders.getItems();
        orderAdapter.notifyDataSetChanged();
        for (int i = 0; i<myo.size(); i++) {
            elv.expandGroup(i);
        }
        TextView tv = (TextView)header.findViewById(R.id.text_noti);
        String text = String.format("当前共%d笔订单", myo.size());
        tv.setText(text);
    }

    /**
     * Reads groups and children straight from AppUtility.getMyOrder() on every call and keeps no
     * copy, so it always shows the shared list as it is now.
     */
    public class ExpandableOrderAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // onContextItemSelected uses this to find the book behind a long-pressed row.
            MyOrderItems myOrders = AppUtility.getMyOrder();
            Order o1 = myOrders.getItem(groupPosition);
            return o1.getOrderList().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are only positions and hasStableIds is false, so an id says nothing about which
            // book a row holds once the list changes.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            MyOrderItems myOrders = AppUtility.getMyOrder();
            Order o1 = myOrders.getItem(groupPosition);
            return o1.getOrderList().size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View root, ViewGroup parent) {
            View itemRoot = null;
            MyOrderItems myOrders = AppUtility.getMyOrder();
            Order o1 = myOrders.getItem(groupPosition);
            Orderitem bk = o1.getOrderList().get(childPosition);
            if (bk == null) {
                itemRoot = getEmptyView(parent);
            } else {
                if (root == null) {
                    root = aqL.inflate(root, R.layout.item_n_current_order, parent);
                }
                PQuery aq2temp = aq2.recycle(root);
                String sImage = bk.getBookjpgs();
                // Only an image path that starts with "/" is turned into a server URL; an empty or
                // relative value shows the no-image drawable.
                if (sImage != null && !sImage.equals("") && sImage.startsWith("/")) {

                    String imgUrl =  String.format("%s/pics/htdocs/%s", "https://books.example", sImage);
                    aq2temp.id(R.id.img).progress(R.id.progress).image(imgUrl, false, false);
                } else {
                    aq2temp.id(R.id.img).progress(R.id.progress).image(R.drawable.no_img);
                }
                aq2temp.id(R.id.book_title).text(bk.getTitle());
                aq2temp.id(R.id.book_author).text(bk.getAuthor());
                aq2temp.id(R.id.book_publish).text(bk.getPublisher());
                //根据借阅状态，显示文字信息
                String smsg = Order.getOrderStatusMessage(bk.getStatus());
                aq2temp.id(R.id.order_state).text(smsg);
                // The delete button is routed by name to ondelbtnClick on this fragment.
                aq2temp.id(R.id.del_btn).clicked(CurrentOrderFragment.this, "ondelbtnClick");
                itemRoot = root;
            }
            return itemRoot;

        }

        @Override
        public Object getGroup(int groupPosition) {
            MyOrderItems myOrders = AppUtility.getMyOrder();
            return myOrders.getItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            MyOrderItems myOrders = AppUtility.getMyOrder();
            return myOrders.getItems().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View root, ViewGroup parent) {
            View itemRoot = null;
            MyOrderItems myOrders = AppUtility.getMyOrder();
            final Order o1 = myOrders.getItem(groupPosition);
            if (o1 == null) {
                itemRoot = getEmptyView(parent);
            } else {
                if (root == null) {
                    root = aqL.inflate(root, R.layout.item_new_current_order_group, parent);
                }
                PQuery aq2temp = aq2.recycle(root);
                String sTime = FormatUtility.stringtoDateString(o1.getCreateDate());
                aq2temp.id(R.id.ordertime).text(sTime);
                aq2temp.id(R.id.ordercounts).text(o1.getPackageId());
                // Only orders with status "4" show the box-password row; a recycled row is reset first.
                aq2temp.id(R.id.linear_boxpwd).visibility(View.GONE);
                aq2temp.id(R.id.linear_boxtip).visibility(View.GONE);
                if (o1.getOrderStatus().trim().equals("4")) {
                    aq2temp.id(R.id.linear_boxpwd).visibility(View.VISIBLE);
                    // A password counts as present only when it is non-blank and exactly 6
                    // characters long; "12345" has 5, so the row shows a tappable label that calls
                    // getBoxPwd for this order.
                    if (o1.getBoxPwd() == null || o1.getBoxPwd().trim().equals("")||o1.getBoxPwd().length() != 6) {
                        TextView boxPwdView = (TextView)root.findViewById(R.id.box_pwd);
                        boxPwdView.setText(R.string.c_box_pwd_get);
                        boxPwdView.setClickable(true);
                        boxPwdView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getBoxPwd(o1);
                            }
                        });
                    } else {
                        aq2temp.id(R.id.box_pwd).text(o1.getBoxPwd()).clickable(false);
                        // An apartment value that starts with "000" also shows the box tip line.
                        if (o1.getAppartment().startsWith("000")) {
                            aq2temp.id(R.id.linear_boxtip).visibility(View.VISIBLE);
                        }

                    }
                }
                root.setClickable(true);
                itemRoot = root;
            }
            return itemRoot;

        }
    }

    /**
     * A new placeholder for every null row, so it never gets a second parent or outlives its
     * activity.
     */
    public static View getEmptyView(View parent) {
        return new View(parent.getContext());
    }

    public void ondelbtnClick(View v){

    }
    /**
     * Shows a row's delete button after a leftward swipe: touch-down records the point and row and
     * hides any button shown before, and touch-up checks the swipe. Returning false lets the list
     * handle the event as well.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                System.out.println("====>>>>>>>>>>>>>>ACTION_DOWN0");
                pointX = (int)event.getX();// 获取触摸位置的X坐标
                pointY = (int)event.getY();
                position = lv.pointToPosition(pointX, pointY); // 根据坐标点获取该点在ListView中对应的Item的位置
                if (curDel_btn != null) {
                    curDel_btn.setVisibility(View.GONE); // 则删除按钮消失
                }
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("====>>>>>>>>>>>>>>ACTION_UP1");
                endX = (int)event.getX();
                endY = (int)event.getY();
                clickPos = lv.pointToPosition(endX, endY); // 根据坐标点获取该点在ListView中对应的Item的位置
                // Example: down at x=200 and up at x=150 on the same row gives 200-150 = 50, more
                // than 30, so the button appears; a swipe of 30 px or less, or one that ends on
                // another row, shows nothing.
                if ( (pointX - endX) > 30 && position == clickPos) { // 如果按下和抬起的位置一样，而且向左滑动了一段距离，则显示出删除按钮
                    int firstVisiblePosition = lv.getFirstVisiblePosition();
                    // getChildAt counts only visible children, so the list position is offset by
                    // the first visible position.
                    Button delbtn = (Button)(lv.getChildAt(position - firstVisiblePosition).findViewById(R.id.del_btn));
                    delbtn.setVisibility(View.VISIBLE);
                    curDel_btn = delbtn;
                }
                break;

        }

        return false;
    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {

    }

    public void scrolledBottom(AbsListView view, int action) {

    }

    /**
     * Runs after a pull gesture; the background step returns null at once and all the work happens
     * in onPostExecute on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // a request is already running: just end the pull-to-refresh
            if (inAjax == 1 || inRefresh == 1) {
                inRefresh = 0;
                mPullRefreshListView.onRefreshComplete();
                return;

            }
            // If no user is signed in, refreshApi sends nothing, inAjax stays 0, and the indicator
            // is ended below.
            refreshApi();
            // This marks the pending request as a pull refresh, so onApiReturn ends the indicator
            // when the reply arrives. With no request sent, the indicator ends now.
            inRefresh = inAjax;
            if (inRefresh == 0) {
                mPullRefreshListView.onRefreshComplete();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * A paged single-list renderer for book rows; unlike the expandable adapter, it passes the
     * image string to the loader as is, with no path check.
     */
    private class OrderAdapter extends PageAdapter<Orderitem> {

        @Override
        public View render(int position, View root, ViewGroup container) {
            View itemRoot = null;
            Orderitem bk = getItem(position);
            if (bk == null) {
                itemRoot = getEmptyView(container);
            } else {
                if (root == null) {
                    root = aqL.inflate(root, R.layout.item_n_current_order, container);
                }
                PQuery aq2temp = aq2.recycle(root);
                String sImage = bk.getBookjpgs();
                // An empty or null image value shows the no-image drawable.
                if (sImage != null && !sImage.equals("")) {
                    aq2temp.id(R.id.img).image(sImage, false, false);
                } else {
                    aq2temp.id(R.id.img).image(R.drawable.no_img);
                }
                aq2temp.id(R.id.book_title).text(bk.getTitle());
                aq2temp.id(R.id.book_author).text(bk.getAuthor());
                aq2temp.id(R.id.book_publish).text(bk.getPublisher());
                //根据借阅状态，显示文字信息
                String smsg = Order.getOrderStatusMessage(bk.getStatus());
                aq2temp.id(R.id.order_state).text(smsg);
                aq2temp.id(R.id.del_btn).clicked(CurrentOrderFragment.this, "ondelbtnClick");
                itemRoot = root;
            }
            return itemRoot;
        }
    }
}
