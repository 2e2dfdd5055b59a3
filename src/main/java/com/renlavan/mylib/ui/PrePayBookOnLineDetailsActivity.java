/*
 * Shows one book passed in through the launching intent and lets the user request it or share it.
 * init sets the layout and calls initView, which binds the views, fills them from the intent's
 * "data" extra through initData, and then wires the back, select and share buttons. Selecting
 * opens a confirmation dialog whose confirm button sends the online request through ApiHelper, and
 * the reply arrives later in onApiReturn. The select and share handlers act only when initData
 * found a book.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Pay4UBook;
import com.renlavan.mylib.util.ApiHelper;
import com.umeng.socialize.sso.UMSsoHandler;

import org.json.JSONException;

/**
 * 
 * <br><br> 类说明：线上图书详细信息
 */
public class PrePayBookOnLineDetailsActivity extends MyActivity implements ApiHelper.OnApiCallback {
	private MyActivity act = null;
	private TextView textTitle;
	private LinearLayout btnBack;
	private ApiHelper apiHelper;
	private LinearLayout btnShare;
	// 图书名
	private TextView textBookName;
	// 作者
	private TextView textBookAuther;
	// 出版社
	private TextView textBookPublisher;
	// ISBN
	private TextView textBookIsbn;
	// 剩余本数
	private TextView textRemainNumber;
	// 查看实体
	private Button btnSeeBook;
	// 选书
	private Button btnSelectBook;
	// 图书封面
	private ImageView imageBook;
	// 图书描述
	private TextView textBookDis;
	private LinearLayout layoutBookDis;
	// 图书
	private Pay4UBook pay4Book;
	/**
	 * Holds the dialog built by the latest onlinePreBook call; its two buttons dismiss it through
	 * this field, so each call replaces the previous one here.
	 */
	private AlertDialog dialog;
	AlertDialog.Builder builder;

	// 初始化视图
	private void initView() {
		getActionBar().hide();
		// ApiHelper reports replies back to this activity through onApiReturn and is given the
		// progressbar view.
		apiHelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText("你选书我买单");
		btnShare = (LinearLayout) findViewById(R.id.btn_right);
		btnShare.setVisibility(View.VISIBLE);
		imageBook = (ImageView) findViewById(R.id.image_online_book_item);
		textBookName = (TextView) findViewById(R.id.text_online_item_book_name);
		textBookAuther = (TextView) findViewById(R.id.text_online_item_book_auther);
		textBookPublisher = (TextView) findViewById(R.id.text_online_item_book_publisher);
		textBookIsbn = (TextView) findViewById(R.id.text_online_item_book_isbn);
		textRemainNumber = (TextView) findViewById(R.id.text_online_item_book_remain_number);
		btnSeeBook = (Button) findViewById(R.id.btn_see_book);
		btnSeeBook.setVisibility(View.GONE);
		btnSelectBook = (Button) findViewById(R.id.btn_select_book);
		layoutBookDis = (LinearLayout) findViewById(R.id.layout_book_dis);
		textBookDis = (TextView) findViewById(R.id.text_book_dis);
		// initData must run after the text views above are bound, because it writes into them
		// directly.
		initData();
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSelectBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a book from the intent there is nothing to request, so a toast is shown
				// instead of the dialog.
				if (pay4Book != null)
					onlinePreBook();
				else
					Toast.makeText(PrePayBookOnLineDetailsActivity.this,
							"没有可选的书目", Toast.LENGTH_LONG).show();
			}
		});
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (pay4Book != null) {
					// The share link carries the book id as bookrenco and the fixed libcode
					// paybook.
					String shareUri = String.format(
							"%s/cloudils/book/share?bookrenco=%s&libcode=%s",
							"https://library.example", pay4Book.getId(),
							"paybook");
					// The cover now shown in the image view becomes the share image; a drawable
					// that is neither a bitmap nor a nine-patch gives null here.
					Bitmap bitmap = drawable2Bitmap(aq.id(
							R.id.image_online_book_item).getImageView()
							.getDrawable());
					setShareContent(PrePayBookOnLineDetailsActivity.this,
							pay4Book.getTitle() + "的更多详情尽在" + shareUri, shareUri,
							bitmap, R.drawable.launcher);
					addCustomPlatforms();
				} else
					Toast.makeText(PrePayBookOnLineDetailsActivity.this,
							"没有获取到图书详情", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A BitmapDrawable hands back its own bitmap, and a NinePatchDrawable is drawn at its
	 * intrinsic size into a new bitmap, ARGB_8888 when not opaque and RGB_565 when opaque. A null
	 * drawable or any other drawable type returns null.
	 */
	Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable instanceof NinePatchDrawable) {
				bitmap = Bitmap
						.createBitmap(
								drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight(),
								drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
										: Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				drawable.draw(canvas);
			}
		}
		return bitmap;
	}

	private void initData() {
		Intent intent = getIntent();
		// Only a Serializable extra under "data" is read; when it is absent the book stays null
		// and every view keeps its layout default.
		if (intent != null && intent.hasExtra("data"))
			pay4Book = (Pay4UBook) intent.getSerializableExtra("data");
		if (pay4Book != null) {
			textBookName.setText(pay4Book.getTitle());
			textBookPublisher.setText(pay4Book.getPublisher());
			textBookAuther.setText(pay4Book.getAuthor());
			textBookIsbn.setText(pay4Book.getIsbn());
			int total = pay4Book.getTotal();
			int done = pay4Book.getDone();
			// Remaining places are total minus done minus reserved, clamped at zero: total 10,
			// done 6 and reserved 5 give -1, which is shown as 0.
			int remain = total - done - pay4Book.getReservenum();
			if (remain <= 0)
				remain = 0;
			textRemainNumber.setText("剩余名额：" + remain);
			String sImage = pay4Book.getBookjpgb();
			// Only a non-empty cover path starting with "/" becomes a remote image URL; anything
			// else shows the no_img placeholder.
			if (sImage != null && !sImage.equals("") && sImage.startsWith("/")) {
				String imgUrl = String.format("%s/pics/htdocs/%s",
						"https://library.example", sImage);
				aq.id(R.id.image_online_book_item)
						.progress(R.id.progress).image(imgUrl, false, false);
			} else
				aq.id(R.id.image_online_book_item)
						.progress(R.id.progress)
						.image(R.drawable.no_img);
			// Concatenating with "" turns a null summary into the text null instead of passing
			// null to setText.
			textBookDis.setText("" + pay4Book.getSummary());
		}
	}

	/**
	 * Builds a new dialog from dialog_return_book each time. The back button only closes it, while
	 * confirm sends the online request for the book id and then closes it even if building the
	 * request threw.
	 */
	private void onlinePreBook() {
		LayoutInflater inflater = LayoutInflater.from(this);
		builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.dialog_return_book, null);
		Button btnBack = (Button) view.findViewById(R.id.btn_dialog_back);
		Button btnConfirmed = (Button) view
				.findViewById(R.id.btn_dialog_confirmed);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnConfirmed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pay4Book != null)
					try {
						apiHelper.queryPay4UOnlinePre(pay4Book.getId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				dialog.dismiss();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout must be set before initView, since every findViewById there depends on it.
		setContentView(getContainerView());
		initView();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_online_book_detail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Only the online-reserve handle is handled; the server message is shown whatever the
		// success flag, and OK just closes the dialog.
		switch (handle) {
		case ApiHelper.HANDLE_PAY4U_ONLINE_RESERVE_BOOK:
			new AlertDialog.Builder(this)
					.setTitle("你选书，我买单")
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;

		}
	}
}
