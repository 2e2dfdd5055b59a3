/*
 * Screen for changing the user's password. The confirm button's click handler reads three fields
 * and checks that the new password is not blank and matches its confirmation; only then does it
 * hand the old and new passwords to ApiHelper. The helper replies later through onApiReturn. That
 * method first closes the screen on session codes 100 or 110, and otherwise shows the server's
 * message for the change-password handle.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.util.ApiHelper;

import org.json.JSONException;

public class ChangePwdActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	ApiHelper apihelper = null;
	PQuery aqL = null;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		// Show the Up button in the action bar.
		setupActionBar();

		// The helper gets this activity as both context and callback, plus the progress bar view,
		// so its results come back to onApiReturn below.
		apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		aqL = new PQuery(this);
		findViewById(R.id.confirm).setOnClickListener(this);

	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_new_change_password;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}

	@Override
	public void onClick(View v) {
		// Only the old password is trimmed. The new one and its confirmation are compared exactly
		// as typed, so " abc" and "abc" count as different.
		String oldPwd = aq.id(R.id.oldpwd).getText().toString().trim();
		String newPwd = aq.id(R.id.newpwd).getText().toString();
		String ConfirmPwd = aq.id(R.id.confirmpwd).getText().toString();

		// A new password made only of spaces is rejected here. When the check passes, the
		// untrimmed text is what gets sent.
		if (newPwd == null || newPwd.trim().equals("")) {
			Toast toast = Toast.makeText(this, "请输入修改后的新密码！",
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		// A mismatch only shows a dismissible dialog and leaves the fields as typed; no request is
		// made.
		if (!newPwd.equals(ConfirmPwd)) {
			new AlertDialog.Builder(this)
					.setTitle("密码修改")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("两次输入的密码不一样，请确认密码")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else
			changePwd(oldPwd, newPwd);

	}

	public void changePwd(String oldpwd, String newpwd) {
		// A JSONException while building the request is only logged, and the user gets no message.
		try {
			apihelper.changeUserPwd(oldpwd, newpwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Session codes are checked before the handle, so they close the screen whichever request
		// produced them.
		if (success == 100 || success == 110) {
			if (success == 100)
				finishView(Constants.RESULT_SESSION_TIMEOUT);
			if (success == 110)
				finishView(Constants.RESULT_SESSION_KICKOFF);
			return;
		}

		if (handle == ApiHelper.HANDLE_CHANGE_PASSWORD) {
			if (success == 1) {
				/*
				 * 修改成功 显示信息
				 */
				Toast toast2 = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast2.show();
			} else if (success == 1002) {
				new AlertDialog.Builder(this)
						.setTitle("密码修改")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(message)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			} else {
				Toast toast2 = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast2.show();

			}

		}
	}

}
