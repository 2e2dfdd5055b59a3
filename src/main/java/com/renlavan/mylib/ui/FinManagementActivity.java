/*
 * Shows the logged-in user's debt records, balance and debt, and lets the user pay the debt either
 * from the account balance or through Alipay. init wires the pay button and an ApiHelper that
 * reports back to this activity, then initView requests the debt records. Every server reply
 * arrives in onApiReturn, keyed by a handle, and leads to a list refresh, a toast, or the Alipay
 * flow. The Alipay flow signs an order, runs PayTask on a worker thread, and posts the result to
 * mHandler, which re-queries the records and reports the status. The screen reads the user,
 * records and Alipay order from AppUtility rather than from the callback arguments.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.alipay.OrderUtils;
import com.renlavan.mylib.alipay.Result;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.AlipayDebt;
import com.renlavan.mylib.data.Debt;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

/**
 * 当前登录用户的资金流水 突出显示账户欠费，方面缴费
 * 
 */
public class FinManagementActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback {

	/**
	 * Layout id that init passes to setContentView.
	 */
	@Override
	protected int getContainerView() {
		return R.layout.activity_new_fin_manage;
	}

	/**
	 * Message codes for mHandler; handleMessage treats both the same, and only RQF_PAY is sent in
	 * this class.
	 */
	public static final int RQF_PAY = 100;
	public static final int RQF_LOGIN = 200;
	private MyDebtRecordsAdapter adapter = null;
	/**
	 * Assigned in init, so every method that calls the server needs init to have run first.
	 */
	ApiHelper apihelper = null;

	/**
	 * setContentView must come first, because the ApiHelper progress bar and the pay button are
	 * looked up in that layout; aq must be set before initView, which uses it.
	 */
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		apihelper = new ApiHelper(this, this,
				findViewById(R.id.progressbar));
		aq = new PQuery(this);
		findViewById(R.id.pay_btn).setOnClickListener(this);
		initView();

	}

	/**
	 * Builds a fresh adapter on every call, then asks for records only when a user is logged in; a
	 * JSONException is only printed, so no callback follows it.
	 */
	private void initView() {
		initList();
		if (AppUtility.user != null) {
			try {
				apihelper.obtainMyDebtRecords();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the labels straight after sending the request, so they show whatever AppUtility.user
	 * holds at that moment, without the "元" suffix that refreshView adds.
	 */
	private void getUserMoney() {
		try {
			apihelper.obtainMyMoneyInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		aq.id(R.id.money).text(AppUtility.user.getMoney());
		aq.id(R.id.debt).text(AppUtility.user.getDebt());
	}

	/**
	 * The scroll and click callbacks are bound by method name, so scrolledBottom and itemClicked
	 * must keep their names and signatures.
	 */
	void initList() {
		adapter = new MyDebtRecordsAdapter();
		aq.id(R.id.fin_history_list).adapter(adapter)
				.scrolledBottom(this, "scrolledBottom").itemClicked(this,
				"itemClicked");
	}

	/**
	 * A null item list leaves the old rows in place, but the labels are still rewritten, so
	 * AppUtility.user must be non-null.
	 */
	public void refreshView() {
		List<Debt> debtrecords = AppUtility.getMyDebtRecords().getItems();
		if (debtrecords != null) {
			adapter.clear();
			aq.adapter(adapter);
			adapter.add(debtrecords, "next");
			aq.adapter(adapter)
					.scrolledBottom(this, "scrolledBottom")
					.itemClicked(this, "itemClicked");
		}
		aq.id(R.id.money).text(AppUtility.user.getMoney() + "元");
		aq.id(R.id.debt).text(AppUtility.user.getDebt() + "元");
	}

	private class MyDebtRecordsAdapter extends PageAdapter<Debt> {

		public MyDebtRecordsAdapter() {

		}

		@Override
		public View render(int position, View convertView, ViewGroup parent) {

			Debt debtRecord = getItem(position);
			// A null item is drawn with the adapter's empty view instead of a record row.
			if (debtRecord == null) {
				return getEmptyView(parent);
			}
			// Inflates only when there is no view to reuse; recycled rows are just rebound below.
			if (convertView == null) {
				convertView = aq.inflate(convertView,
						R.layout.item_new_fin_manage, parent);
			}

			PQuery aq3 = aq2.recycle(convertView);
			aq3.id(R.id.title).text(debtRecord.getTitle());
			aq3.id(R.id.barcode).text(debtRecord.getBarcode());
			aq3.id(R.id.fee).text(debtRecord.getFee()
					+ "元");
			aq3.id(R.id.feename).text(debtRecord.getFeename());
			aq3.id(R.id.regtime).text(debtRecord.getRegtime());
			return convertView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;

	}

	/**
	 * Enables the home-as-up arrow, whose press reaches onOptionsItemSelected and finishes the
	 * screen.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	// item点击事件
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}

	/**
	 * Kept as a field so the button listeners can dismiss it; it is replaced on each
	 * showSelectPayDebt call.
	 */
	private AlertDialog dialog;

	/**
	 * Only pay_btn is given this listener, so any click here opens the payment chooser.
	 */
	@Override
	public void onClick(View v) {
		showSelectPayDebt();
	}

	/**
	 * The listeners read the dialog field, which is assigned only after they are set; this works
	 * because no click can happen before show. Back presses and outside taps are disabled, so the
	 * user must press one of the three buttons.
	 */
	private void showSelectPayDebt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dlgview = LayoutInflater.from(this).inflate(
				R.layout.layout_paydebt_dialog, null);
		builder.setView(dlgview);
		Button btn_alipay = (Button) dlgview.findViewById(R.id.btn_alipay);
		Button btn_balance = (Button) dlgview.findViewById(R.id.btn_balance);
		Button btn_cancel = (Button) dlgview.findViewById(R.id.btn_cancel);

		btn_alipay.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				alipayDebt();
			}
		});
		btn_balance.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				payDebt();
			}
		});

		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The reply arrives in onApiReturn under HANDLE_PAY_DEBT.
	 */
	public void payDebt() {
		try {
			apihelper.payDebt();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply arrives under HANDLE_ALIPAY_DEBT; only success 1 goes on to handlerAlipay.
	 */
	public void alipayDebt() {
		try {
			apihelper.payDebtUseAlipay();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Codes 100 and 110 are checked before the handle, so either one ends the screen whatever
		// request it answers.
		if (success != 100 && success != 110) {
			if (handle == ApiHelper.HANDLE_MY_DEBT) {
				// Result -1 shows the pay button and fills the list; result 1 hides the button and
				// toasts that there are no debt records.
				if (success == -1) {
					aq.id(R.id.pay_btn).visibility(View.VISIBLE);
					refreshView();
				} else if (success == 1) {
					aq.id(R.id.pay_btn).visibility(View.GONE);
					aq.id(R.id.money).text(AppUtility.user.getMoney() + "元");
					aq.id(R.id.debt).text(AppUtility.user.getDebt() + "元");

					Toast.makeText(this, "无欠费记录", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			// For 147 the message is toasted in both branches. Only a result other than -1 asks the
			// server again for the records, balance and debt.
			if (handle == ApiHelper.HANDLE_PAY_DEBT) {
				if (success == -1) {
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					initView();
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			if (handle == ApiHelper.HANDLE_ALIPAY_DEBT) {
				if (success == 1) {
					AlipayDebt pay = AppUtility.getAlipayDebt();
					handlerAlipay(pay);
				} else {
					Toast.makeText(this, "没有获取到支付信息,无法支付", Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {
			if (success == 100) {
				finishView(Constants.RESULT_SESSION_TIMEOUT);
			}
			if (success == 110) {
				finishView(Constants.RESULT_SESSION_KICKOFF);
			}
		}
	}

	/**
	 * Formats with two decimals and at least one integer digit, e.g. 3.5 gives "3.50" and 0.5
	 * gives "0.50".
	 */
	public String getDoubleValues(double val) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(val);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage can show toasts even though the payment runs on a worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN: {
				Result result = new Result((String) msg.obj);
				String resultStatus = result.getResult();
				// The records are re-queried before the status is checked, so the list refreshes
				// whatever the outcome.
				initView();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(FinManagementActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "8000")) {

					Toast.makeText(FinManagementActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FinManagementActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * 在后台线程中调用支付宝支付，结果通过mHandler返回
	 * 
	 */
	private void handlerAlipay(AlipayDebt pay) {

		try {
			// Copied to a final local so the anonymous thread can capture it.
			final AlipayDebt alipayDebt = pay;
			Thread aliPayThread = new Thread() {
				public void run() {
					// The order string is built first and then signed; the signed string is what
					// PayTask receives.
					String orderInfo = OrderUtils.getOrderInfo(alipayDebt);
					String orderStr = OrderUtils.getSignOrder(orderInfo, alipayDebt);

					// 构造PayTask 对象
					PayTask alipay = new PayTask(FinManagementActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(orderStr);

					// The raw result string travels in obj, and handleMessage casts it back to
					// String.
					Message msg = new Message();
					msg.what = RQF_PAY;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};

			// 必须异步调用
			aliPayThread.start();

		} catch (Exception ex) {
			// Catches only errors from creating or starting the thread; exceptions thrown inside
			// run do not reach this block.
			ex.printStackTrace();
			Toast.makeText(FinManagementActivity.this,
					"Failure calling remote service", Toast.LENGTH_SHORT)
					.show();
		}

	}
}
