/*
 * Changes the user's mobile number in two server calls: one sends a verification code to the
 * entered number, and the other submits the number with that code. The code returned by the send
 * call is kept in vCode, and the number it was sent to in vMobile. The confirm button calls the
 * change API only when the typed code equals vCode and the field still holds vMobile. A 60-second
 * timer blocks resending and shows the seconds left. On success the new number is stored on
 * AppUtility.user and a dialog closes the screen.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class ChangeMobActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	ApiHelper apihelper = null;
	PQuery aqL = null;
	private String vCode = null;
	private String vMobile = null;
	/**
	 * Runs 60 seconds and ticks once a second. The integer division shows whole seconds, so 45500
	 * ms left shows as 45.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			aq.id(R.id.button_get).clickable(false);
			aq.id(R.id.text_info).text(
					"验证码已发出，30分钟有效。如未收到,"
							+ millisUntilFinished / 1000 + "秒后可重发");
		}

		@Override
		public void onFinish() {
			aq.id(R.id.button_get).clickable(true);
			aq.id(R.id.text_info).text("验证码已发出，30分钟有效，如未收到请重新获取，获取验证码");
		}
	};

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		apihelper = new ApiHelper(this, this,findViewById(R.id.progressbar));
		aqL = new PQuery(this);
		aq.id(R.id.confirm).clicked(this);
		aq.id(R.id.button_get).clicked(this);
		// The field is prefilled with the user's current number.
		aq.id(R.id.edit_mobile).text(AppUtility.user.getUserMobile());
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_new_change_mobile;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer keeps its ticks from updating views after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toParent = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			toParent = true;
			finish();
			break;
		default:
			toParent = super.onOptionsItemSelected(item);
			break;
		}

		return toParent;
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void scrolledBottom(AbsListView view, int mode) {
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	public void changeMobile(String mobile, String code) {
		try {
			apihelper.changeUserMobilePhone(mobile, code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts exactly eleven digits, anchored at both ends. Ten digits, twelve digits or any
	 * letter fail.
	 */
	private boolean isMobileNumber(String number) {
		String reg = "^[\\d]{11}$";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(number);
		return m.find();
	}

	@Override
	public void onClick(View view) {

		// The number is read once for both buttons. Confirm compares it with the number the code
		// was sent to.
		String verifyMobile = aq.id(R.id.edit_mobile).getText()
				.toString();

		try {
			switch (view.getId()) {
			case R.id.button_get:
				if (verifyMobile.equals("") || !isMobileNumber(verifyMobile)) {
					Toast.makeText(this, "手机号码为空或格式不正确!",
							Toast.LENGTH_LONG).show();
				} else {
					// The number is recorded and the countdown started before the request. If the
					// request throws a JSONException, it is swallowed and the timer keeps running.
					vMobile = verifyMobile;
					timer.start();
					try {
						apihelper.sendVerifyCode(verifyMobile);
					} catch (JSONException e) {
					}
				}
				break;
			case R.id.confirm:
				String inputCode = aq.id(R.id.edit_vcode).getText().toString();
				// Confirm needs a code received from a successful send, a typed code equal to it,
				// and a number unchanged since sending. Editing the number after sending fails
				// here and shows the dialog.
				if (vCode != null && vCode.equals(inputCode) && verifyMobile.equals(vMobile)) {
					changeMobile(vMobile, inputCode);
				} else {
					new android.app.AlertDialog.Builder(this).setTitle("手机验证")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("验证码不正确")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}

				break;
			}
		} catch (Exception e) {
			AQUtility.report(e);
		}

	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Codes 100 and 110 close the screen with the session-timeout or kicked-off result before
		// any handle-specific handling.
		if (success == 100 || success == 110) {
			if (success == 100) {
				finishView(Constants.RESULT_SESSION_TIMEOUT);
			}
			if (success == 110) {
				finishView(Constants.RESULT_SESSION_KICKOFF);
			}
		} else {
			if (handle == ApiHelper.HANDLE_CHANGE_MOBILE) {
				if(success == 1){
					// The verified number is saved locally before the dialog is shown, and
					// pressing its button finishes the activity.
					AppUtility.user.setUserMobile(vMobile);
					new android.app.AlertDialog.Builder(this).setTitle("手机验证")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									ChangeMobActivity.this.finish();
								}
							}).show();
				}else{
					Toast.makeText(this, message,
							Toast.LENGTH_LONG).show();
				}
			}
			if (handle == ApiHelper.HANDLE_SEND_VERICODE) {
				if (success == 1) {
					// After a successful send, the callback's message is kept as the expected
					// code. A failed send clears it, so confirm is refused until a send succeeds.
					vCode = message;
				} else {
					vCode = null;
				}
			}

		}
	}
}
