/*
 * Lets the user sign in with a card number and password, and remembers both for next time. init
 * builds the screen, creates the ApiHelper that reports back through onApiReturn, and fills the
 * form from preferences via checkRemember. The sign-in button or the keyboard's action key leads
 * to attemptLogin, which checks the fields. If another account is already logged in, attemptLogin
 * asks to log it out before performLogin sends the request. When the login call reports success,
 * the email and password captured in performLogin are saved, the password AES-encrypted and
 * hex-encoded, and the activity closes with result code 108.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.CipherUtil;
import com.renlavan.mylib.util.PrefUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;

public class MyAccountActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback, View.OnCreateContextMenuListener {

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private View focusView;
	/**
	 * Set by attemptLogin when any field fails validation, and reset at the start of every
	 * attempt.
	 */
	private boolean cancel;
	private TextView mLoginStatusMessageView;
	ApiHelper apihelper = null;
	int postAction = 0;
	PQuery aqL = null;
	/**
	 * Captured only after startLoginApi was called without throwing. setRemember saves these
	 * values later, not the current field contents.
	 */
	private String mEmail;
	private String mPassword;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		// The helper shows the progress bar during calls and delivers their results to onApiReturn
		// on this activity.
		apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		initView();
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

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	void initView() {
		// Set up the login form.
		mEmailView = (EditText) findViewById(R.id.email);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_info_message);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// R.id.login is the custom IME action id, and IME_NULL arrives for a
						// hardware Enter key, so both submit the form.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		// Routes the button to this activity's onClick, which hides the keyboard before attempting
		// login.
		aq.id(R.id.sign_in_button).clicked(this, "onClick");
		// Runs after the views are looked up, because it writes the stored values into the email
		// and password fields.
		checkRemember();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_n_my_account;
	}

	/**
	 * The password is checked before the card number, so when both are empty the later check wins
	 * and focus goes to the card number field. A three-character password such as "abc" fails the
	 * rule of at least four characters.
	 */
	void attemptLogin() {
		cancel = false;

		// Store values at the time of the login attempt.
		String pwdStr = mPasswordView.getText().toString();

		// Check for a valid password.
		if (TextUtils.isEmpty(pwdStr)) {
			mLoginStatusMessageView
					.setText(getString(R.string.error_field_required));
			mLoginStatusMessageView.setTextColor(getResources().getColor(
					R.color.warning_text));
			mLoginStatusMessageView.setVisibility(View.VISIBLE);
			focusView = mPasswordView;
			cancel = true;
		} else if (pwdStr.length() < 4) {
			mLoginStatusMessageView
					.setText(getString(R.string.error_invalid_password));
			mLoginStatusMessageView.setTextColor(getResources().getColor(
					R.color.warning_text));
			mLoginStatusMessageView.setVisibility(View.VISIBLE);
			focusView = mPasswordView;
			cancel = true;
		}

		String emailStr = mEmailView.getText().toString();

		// Check that a card number was entered
		if (TextUtils.isEmpty(emailStr)) {
			mLoginStatusMessageView
					.setText(getString(R.string.error_field_required));
			mLoginStatusMessageView.setTextColor(getResources().getColor(
					R.color.warning_text));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show the signing-in message and log in, asking to log out
			// a different account first.
			mLoginStatusMessageView
					.setText(R.string.login_progress_signing_in);
			mLoginStatusMessageView.setTextColor(getResources().getColor(
					R.color.black));
			// A logged-in user with a different card number must be logged out first. Confirming
			// logs out through the main activity and then logs in, while cancelling leaves both
			// the session and the form unchanged. With no current user, or the same card number,
			// login goes ahead directly.
			if (AppUtility.user != null
					&& !AppUtility.user.getCardNumber().equals(emailStr)) {
				new AlertDialog.Builder(this)
						.setTitle("账号设置")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("当前账号未登出，是否先登出?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MainActivity.mainact
												.performLogout();
										performLogin();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setCancelable(true).show();
			} else {
				performLogin();
			}
		}
	}

	/**
	 * Reads the fields again rather than taking the validated values, since it may run later from
	 * the logout dialog. A JSONException from building the request is only printed, and mEmail and
	 * mPassword then keep their previous values.
	 */
	public void performLogin() {
		String emailStr = mEmailView.getText().toString();
		String pwdStr = mPasswordView.getText().toString();

		try {
			apihelper.startLoginApi(emailStr, pwdStr);
			mEmail = emailStr;
			mPassword = pwdStr;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void refreshView() {

	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}

	/**
	 * Only the login handle is acted on. On success the credentials are saved before the
	 * confirmation dialog, so they are stored even if the user never presses OK. A failure shows
	 * the error in the status line and leaves the screen open.
	 */
	@Override
	public void onApiReturn(int handle, int success, String text) {
		if (handle == ApiHelper.HANDLE_LOGIN) {
			if (success == 1) {
				setRemember();
				new AlertDialog.Builder(this)
						.setTitle("我的帐号")
						.setMessage("您的帐号已经设置成功！")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finishView();
									}
								}).show();

			} else {
				mLoginStatusMessageView.setText("帐户设置失败！");
				mLoginStatusMessageView.setTextColor(getResources().getColor(
						R.color.warning_text));
				mLoginStatusMessageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The caller receives 108 with an intent that carries no extras. This is reached only from the
	 * success dialog.
	 */
	private void  finishView() {
		Intent replyIntent = new Intent();
		setResult(108, replyIntent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// toggleSoftInput flips the keyboard state, so it is called only while the input method is
		// active.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hide the keyboard
		if (imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		attemptLogin();
	}

	/**
	 * Marks auto-login and stores the username as entered. The password is then encrypted with
	 * AES, using the bytes of CipherUtil.MYSEED as the key, and stored as the hex of the
	 * ciphertext. If any crypto step throws, the exception is printed and the previously stored
	 * password is left as it was.
	 */
	private void setRemember() {
		PrefUtility.put("login.auto", "1");
		PrefUtility.put("login.username", mEmail);
		String encryptingCode = null;
		try {
			SecretKeySpec key = new SecretKeySpec(CipherUtil.MYSEED.getBytes(),
					"AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			encryptingCode = new String(Hex.encodeHex(c.doFinal(mPassword
					.getBytes("UTF-8"))));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (encryptingCode != null) {
			PrefUtility.put("login.password", encryptingCode);
		}
	}

	/**
	 * Reverses setRemember by hex-decoding the stored password and decrypting it with the same
	 * key. The results are written into the form and the remember-me box is checked every time. If
	 * decryption throws, decryptPwd stays null and that null is what is passed to the password
	 * field. It always returns true.
	 */
	private boolean checkRemember() {
		PrefUtility.get("login.auto", "0");
		String email = PrefUtility.get("login.username", "");
		String pwd = PrefUtility.get("login.password", "");
		String decryptPwd = null;
		try {
			SecretKeySpec key = new SecretKeySpec(CipherUtil.MYSEED.getBytes(),
					"AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, key);
			decryptPwd = new String(c.doFinal(Hex.decodeHex(pwd.toCharArray())));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		aq.id(R.id.email).text(email);

		aq.id(R.id.password).text(decryptPwd);

		aq.id(R.id.remember_me).checked(true);

		return true;
	}

}
