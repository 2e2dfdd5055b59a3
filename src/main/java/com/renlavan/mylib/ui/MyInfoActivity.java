/*
 * Shows the signed-in reader's card number, name, card start and end dates, sex, birthday, phone,
 * address and email from the shared AppUtility.user. When no user is held, it either logs in with
 * the stored account through ApiHelper or opens LoginActivity for a result. API callbacks either
 * close the screen on session statuses 100 and 110, or, on success for the my-info or login
 * handle, redraw by running getUserInfo again. Leaving the screen resets the current book held in
 * AppUtility.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.User;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.FormatUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MyInfoActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	ApiHelper apihelper = null;
	/**
	 * Set to 1 just before the stored-account login starts.
	 */
	int postAction = 0;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		// This must run before initView, because getUserInfo may start a login through apihelper.
		// Passing null as the third argument gives the helper no progress view, unlike the
		// fragments.
		apihelper = new ApiHelper(this, this, null);
		 
		initView();

	}
 
	private void initView() { 
		getUserInfo();
	}
 
	/**
	 * If AppUtility.user is still null when this runs, getUserInfo starts another stored login or
	 * opens the login screen.
	 */
	private void refreshView() {
		getUserInfo();
		
	}

	protected int getContainerView() {
		return R.layout.activity_new_myinfo;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The current book is cleared after the base teardown, so it is gone once this screen is
		// destroyed.
		AppUtility.resetCurrentBook();
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Statuses 100 and 110 close the view with different result codes, whatever the handle.
		// Other statuses are acted on only for handle 141 and the stored account's login (101).
		if (success == 100 || success == 110) {
			if (success == 100) {
				//登录失败，显示登录页面
				this.finishView(Constants.RESULT_SESSION_TIMEOUT);
			}

			if (success == 110) {
				//登录失败，显示登录页面
				this.finishView(Constants.RESULT_SESSION_KICKOFF);
			}
		} else {
			if (handle == ApiHelper.HANDLE_MY_INFO || handle == ApiHelper.HANDLE_LOGIN) {
				// Only success code 1 redraws; any other status for these handles is ignored
				// without a message.
				if (success == 1) {
					refreshView();
				}
			}
		}
	}

	/**
	 * Each field is written straight from the User getters. Only the start and end dates go
	 * through FormatUtility.stringtoDateString before display.
	 */
	private void getUserInfo() {
		if (AppUtility.user != null) {
			User user = AppUtility.user;
			
			
			aq.id(R.id.cardnum).text(user.getCardNumber());
			aq.id(R.id.username).text(user.getUserDisplay());
			
			
			String startDate=FormatUtility.stringtoDateString(user.getStartDate());
			String endDate=FormatUtility.stringtoDateString(user.getEndDate());
			
			aq.id(R.id.startdate).text(startDate);
			aq.id(R.id.enddate).text(endDate);

			aq.id(R.id.sex).text(user.getSex());


			aq.id(R.id.birth).text(user.getBirthDay());

			aq.id(R.id.phone).text(user.getUserMobile());
			aq.id(R.id.address).text(user.getAddress());
			aq.id(R.id.email).text(user.getUserEmail());

		} else {
			// With a stored account, the login starts in place; a JSONException while it is set up
			// is only printed, and the fields stay blank.
			if (AppUtility.checkMyAccount()) {
				postAction = 1;
				try {
					apihelper.startLoginApi(AppUtility.getAccountName(),
							AppUtility.getAccountPwd());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Request code 1 is used both for the activity result and for the extra read by
				// LoginActivity.
				onLogin(1);
			}
		}
	}

	@SuppressWarnings("unused")
	private Map<String, Object> getMapData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("", "读者证");
		map.put("001", "借阅卡");
		map.put("002", "阅览卡");
		map.put("003", "少儿卡");
		map.put("004", "贵宾卡");
		map.put("005", "团体");
		map.put("006", "特殊读者");
		map.put("007", "外籍");

		map.put("008", "无押金借阅卡");
		map.put("009", "无押金少儿卡");
		map.put("010", "俱乐部卡");
		map.put("011", "团体2");
		map.put("012", "E卡通成年卡");
		map.put("013", "E卡通少儿卡");

		return map;

	}

	private void onLogin(int code) {
		Intent intent = new Intent(this, LoginActivity.class);
		// The same code goes in the "request.code" extra and is the request code, so the returned
		// result can be matched to the caller.
		intent.putExtra("request.code", code);
		startActivityForResult(intent, code);
	}
}
