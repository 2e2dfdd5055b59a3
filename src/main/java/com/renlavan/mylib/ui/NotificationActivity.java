/*
 * MyActivity's init hook sets up the list, draws whatever AppUtility.getNotis holds, then asks
 * ApiHelper for a fresh copy. All replies go to onApiReturn: a successful fetch redraws from
 * AppUtility, a successful change starts a new fetch, and codes 100 and 110 finish the activity
 * with the session-timeout or kickoff result.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Notification;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

/**
 * The reader's notifications. Unread ones carry a "未读" label. A tap marks the notification read
 * and shows it; a long press offers delete, mark all read and delete all. Every change reloads
 * the list from the server.
 */
public class NotificationActivity extends MyActivity implements ApiHelper.OnApiCallback {

	ApiHelper apihelper = null;
	NotiAdapter notiAdapter = null;
	PQuery aqL = null;

	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout comes from getContainerView.
		setContentView(getContainerView());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		aqL = new PQuery(this);
		notiAdapter = new NotiAdapter();
		aqL.id(R.id.noti_list).adapter(notiAdapter).itemClicked(this, "itemClicked");
		aqL.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				Notification noti = notiAdapter.getItem(pos);
				if (noti != null) {
					showActions(noti);
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		// The held list is drawn before the fetch so old notifications show while it runs.
		refreshView();
		loadData();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_notification;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadData() {
		try {
			apihelper.startObtainNotification();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void refreshView() {
		notiAdapter.clear();
		List<Notification> items = AppUtility.getNotis().getItems();
		// A null list leaves the adapter empty after clear.
		if (items != null) {
			notiAdapter.add(items, "next");
		}
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		Notification noti = notiAdapter.getItem(pos);
		if (noti == null) {
			return;
		}
		// Only unread items, read 0, send the read request; the dialog shows either way without
		// waiting for the reply.
		if (noti.getRead() == 0) {
			try {
				apihelper.readNotification(noti.getNotiID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A null button listener just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(noti.getTitle())
				.setMessage(noti.getContent()).setPositiveButton("确定", null).show();
	}

	private void showActions(final Notification noti) {
		new AlertDialog.Builder(this).setTitle(noti.getTitle())
				.setItems(new String[] { "删除该通知", "全部标为已读", "全部删除" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// which follows the array order: 0 removes this one, 1 marks
									// all read, 2 deletes all.
									switch (which) {
									case 0:
										apihelper.removeNotification(noti.getNotiID());
										break;
									case 1:
										apihelper.readAllNotification();
										break;
									case 2:
										// Delete all is sent with the current user's id from
										// AppUtility.user.
										apihelper.removeAllNotification(AppUtility.user.getUserId());
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).show();
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Session codes are checked before the general failure branch, so 100 and 110 never show a
		// toast.
		if (success == 100) {
			finishView(Constants.RESULT_SESSION_TIMEOUT);
			return;
		}
		if (success == 110) {
			finishView(Constants.RESULT_SESSION_KICKOFF);
			return;
		}
		// Any other value but 1 shows the server message and changes nothing.
		if (success != 1) {
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		// Handles not listed here are ignored.
		switch (handle) {
		case ApiHelper.HANDLE_NOTIFICATION:
			refreshView();
			break;
		case ApiHelper.HANDLE_NOTIFICATION_READED:
		case ApiHelper.HANDLE_NOTIFICATION_READEDALL:
		case ApiHelper.HANDLE_NOTIFICATION_REMOVED:
		case ApiHelper.HANDLE_NOTIFICATION_DELETEALL:
			loadData();
			break;
		}
	}

	private class NotiAdapter extends PageAdapter<Notification> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Notification noti = getItem(position);
			if (noti == null) {
				return getEmptyView(parent);
			}
			if (null == convertView) {
				// Only a fresh row is inflated; a recycled row is reused and all its fields are
				// set below.
				convertView = aqL.inflate(convertView, R.layout.item_notification, parent);
			}
			PQuery itemAq = aq2.recycle(convertView);
			// The unread label shows only when read is 0 and is removed from layout otherwise.
			itemAq.id(R.id.noti_unread).visibility(noti.getRead() == 0 ? View.VISIBLE : View.GONE);
			itemAq.id(R.id.noti_title).text(noti.getTitle());
			itemAq.id(R.id.noti_content).text(noti.getContent());
			itemAq.id(R.id.noti_time).text(noti.getCreatTime());
			return convertView;
		}
	}
}
