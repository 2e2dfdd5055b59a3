/*
 * Handles the mobile-number step of login: the user enters a number, requests a code, and moves on
 * only when the typed code equals the one the server returned. onCreateView builds the PQuery
 * helpers and an ApiHelper that reports back to this fragment. onActivityCreated then wires the
 * two buttons and pre-fills the number from AppUtility.user. Pressing get validates the number,
 * starts a countdown that blocks resending and sends the request, and onApiReturn stores the
 * result in vCode. Pressing next compares the typed code with vCode, and on a match passes the
 * code to LoginActivity and calls its onNext.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.PrefUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Mobile number verification step of the login flow
 * 
 */
public class VerificationFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	protected Activity act;

	protected PQuery aq;

	protected PQuery aq2;

	protected boolean debug = PrefUtility.isTestDevice();

	protected String locale;

	protected static long TEN_MIN = 10 * 60 * 1000;// 10分钟
	private ApiHelper apihelper = null;

	private String vCode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater
				.inflate(getContainerView(), container, false);
		act = getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		apihelper = new ApiHelper(this, act,null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Setup errors are reported instead of thrown, so a failure can leave the screen only
			// partly wired.
			init();
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	/**
	 * should invoke when init fragment
	 */
	protected void init() {
		initView();
	}

	/**
	 * This is the layout that onCreateView inflates. A subclass may override it, but the layout
	 * must still contain the ids that initView and onClick look up.
	 */
	protected int getContainerView() {
		return R.layout.fragment_register;
	}

	private void initView() {
		aq.id(R.id.button_next).clicked(this);
		aq.id(R.id.button_get).clicked(this);
		aq.id(R.id.edit_mobile).text(AppUtility.user.getUserMobile());
	}

	@Override
	public void onDestroyView() {
		// The timer is cancelled before the helpers are dismissed, because each tick writes
		// through aq.
		timer.cancel();
		aq.dismiss(); // PQuery
		aq2.dismiss(); // PQuery
		super.onDestroyView();
		AQUtility.debug("Fragment 1", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("Fragment 1", "onDestroy");
	}

	public void notiClicked(View view) {
		AQUtility.debug("clicked");
	}

	public void scrolledBottom(AbsListView view, int scrollState) {
		AQUtility.debug("bottom");
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onClick(View view) {
		String verifyMobile = aq.id(R.id.edit_mobile).getText().toString();
		try {
			int id = view.getId();
			switch (id) {
			case R.id.button_get:
				// Only a nonempty 11-digit number is saved to the user and sent. A JSON error from
				// the request is swallowed after the countdown has already started.
				if (!verifyMobile.equals("") && this.isMobileNumber(verifyMobile)) {
					AppUtility.user.setUserMobile(verifyMobile);
					timer.start();
					try {
					apihelper.sendVerifyCode(verifyMobile);
					}
					catch (JSONException e) {

					}
				
				} else {
					Toast.makeText(this.getActivity(), "手机号码为空或格式不正确!",
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.button_next:
				String inputCode = aq.id(R.id.edit_vcode).getText().toString();
				// vCode stays null until a successful reply arrives, so pressing next before then
				// always shows the retry dialog.
				if (vCode != null && vCode.equals(inputCode)) {
					// This cast expects the host to be LoginActivity. Any other host throws here,
					// and the outer catch reports the error.
					LoginActivity act = (LoginActivity) getActivity();
					act.vCode = inputCode;
					act.onNext();
				} else {
					new AlertDialog.Builder(this.getActivity())
							.setTitle("手机验证")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("验证码不正确，请重试输入!")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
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

	/**
	 * The timer runs for TEN_MIN / 10 = 60,000 ms with one tick per second. The get button
	 * therefore stays disabled for about 60 seconds while the label counts down, and onFinish
	 * re-enables it.
	 */
	private CountDownTimer timer = new CountDownTimer(TEN_MIN / 10, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			aq.id(R.id.button_get).clickable(false);
			aq.id(R.id.text_info).text("验证码已发出，30分钟有效。如未收到,"
					+ millisUntilFinished / 1000 + "秒后可重发");

		}
		@Override
		public void onFinish() {
			aq.id(R.id.button_get).clickable(true);
			aq.id(R.id.text_info).text("验证码已发出，30分钟有效，如未收到请重新获取，获取验证码");
		}
	};
	
	private boolean isMobileNumber(String number){
		// The pattern is anchored, so it accepts exactly 11 digits and nothing else. A 10-digit
		// string, or one containing spaces or a plus sign, fails.
		String reg="^[\\d]{11}$";
		Pattern p = Pattern.compile(reg);
		Matcher m= p.matcher(number);
		return m.find();	
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Any handle is accepted. On success the message itself becomes the expected code, and a
		// failure clears any earlier code.
		if(success==1){
			vCode = message;
		}
		else {
			vCode = null;
		}
	}

}
