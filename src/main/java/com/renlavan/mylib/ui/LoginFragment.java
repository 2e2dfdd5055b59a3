/*
 * Checks the card number and password, calls ApiHelper.startLoginApi and handles the reply in
 * onApiReturn. The entered values stay in mEmail and mPassword between attemptLogin and the reply,
 * so setRemember can store them. On success the host LoginActivity goes to the next step when
 * AppUtility.prefRegister is 1; otherwise it finishes with RESULT_LOGIN_SUCCESS. On failure the
 * server message shows in the status line.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.CipherUtil;
import com.renlavan.mylib.util.PrefUtility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;

/**
 * Step 0 of LoginActivity: card number and password. A successful login stores the account with
 * the same preference writes as MyAccountActivity.setRemember, so later logins can be silent.
 */
public class LoginFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	protected Activity act;

	protected PQuery aq;

	private ApiHelper apihelper = null;

	private TextView mLoginStatusMessageView;

	/**
	 * Trimmed text of the R.id.email field at the last attempt that passed the checks.
	 */
	private String mEmail;

	/**
	 * Password text, untrimmed, from that same attempt.
	 */
	private String mPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		act = getActivity();
		aq = new PQuery(act, view);
		apihelper = new ApiHelper(this, act, view.findViewById(R.id.progressbar));
		mLoginStatusMessageView = (TextView) view.findViewById(R.id.login_info_message);
		((TextView) view.findViewById(R.id.password))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The login action id or IME_NULL, as from the Enter key, submits; other
						// actions return false and keep their default handling.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});
		// Prefills the name field with the stored account name.
		aq.id(R.id.email).text(AppUtility.getAccountName());
		aq.id(R.id.sign_in_button).clicked(this);
		aq.id(R.id.button_cancel).clicked(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		aq.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sign_in_button:
			attemptLogin();
			break;
		case R.id.button_cancel:
			((LoginActivity) act).onCancel();
			break;
		}
	}

	/**
	 * The checks of MyAccountActivity.attemptLogin: no empty field, a password of at least 4
	 * characters.
	 */
	private void attemptLogin() {
		String nameStr = aq.id(R.id.email).getText().toString().trim();
		String pwdStr = aq.id(R.id.password).getText().toString();
		int error = 0;
		View focusView = null;
		// The password is checked first and the name second, so the name wins: an empty name with
		// password ab shows error_field_required and focuses the name field.
		if (TextUtils.isEmpty(pwdStr)) {
			error = R.string.error_field_required;
			focusView = aq.id(R.id.password).getView();
		} else if (pwdStr.length() < 4) {
			error = R.string.error_invalid_password;
			focusView = aq.id(R.id.password).getView();
		}
		if (TextUtils.isEmpty(nameStr)) {
			error = R.string.error_field_required;
			focusView = aq.id(R.id.email).getView();
		}
		// error stays 0 only when both checks pass.
		if (error != 0) {
			showMessage(getString(error), R.color.warning_text);
			focusView.requestFocus();
			return;
		}

		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		showMessage(getString(R.string.login_progress_signing_in), R.color.black);
		// Saved only after the checks pass, for setRemember to use on success.
		mEmail = nameStr;
		mPassword = pwdStr;
		try {
			apihelper.startLoginApi(nameStr, pwdStr);
		} catch (JSONException e) {
			// A request that cannot be built is reported through AQUtility and leaves the
			// signing-in text showing.
			AQUtility.report(e);
		}
	}

	private void showMessage(String text, int colorRes) {
		mLoginStatusMessageView.setText(text);
		mLoginStatusMessageView.setTextColor(getResources().getColor(colorRes));
		mLoginStatusMessageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Replies for other handles, and those arriving after the fragment is detached, are
		// ignored.
		if (handle != ApiHelper.HANDLE_LOGIN || !isAdded()) {
			return;
		}
		if (success == 1) {
			setRemember();
			LoginActivity host = (LoginActivity) act;
			// prefRegister 1 sends the user on to the next registration step instead of closing.
			if (AppUtility.prefRegister == 1) {
				host.onNext();
			} else {
				host.finishActivity(Constants.RESULT_LOGIN_SUCCESS);
			}
		} else {
			// The server message follows the failure prefix in the warning colour.
			showMessage("登录失败：" + message, R.color.warning_text);
		}
	}

	/**
	 * The preference writes of MyAccountActivity.setRemember: auto-login on, the card number,
	 * and the password encrypted with AES (key CipherUtil.MYSEED) as hex text.
	 */
	private void setRemember() {
		PrefUtility.put(Constants.LOGIN_AUTO, "1");
		PrefUtility.put(Constants.LOGIN_USERNAME, mEmail);
		try {
			// The key is the seed's bytes in the default charset, so their count must be a valid
			// AES key size of 16, 24 or 32 bytes.
			SecretKeySpec key = new SecretKeySpec(CipherUtil.MYSEED.getBytes(), "AES");
			// The plain AES transformation leaves mode and padding to the provider defaults, so
			// decrypting must use the same transformation.
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			// Hex encoding turns each cipher byte into two characters so the result can be stored
			// as preference text.
			PrefUtility.put(Constants.LOGIN_PASSWORD, new String(Hex.encodeHex(c
					.doFinal(mPassword.getBytes("UTF-8")))));
		} catch (Exception e) {
			// On failure, auto-login and the username are already written, but no new password is
			// stored.
			AQUtility.report(e);
		}
	}
}
