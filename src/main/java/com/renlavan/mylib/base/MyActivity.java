package com.renlavan.mylib.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renlavan.mylib.PQuery;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate prepares aq, aq2 and locale, then calls init(); it never
 * sets the content view, so a subclass may request window features in init() before its own
 * setContentView(getContainerView()).
 */
public abstract class MyActivity extends FragmentActivity {

	public PQuery aq;
	/** A second query object, used to recycle list rows. */
	public PQuery aq2;
	public String locale;
	/** Only its SSO handlers are used, by subclasses' onActivityResult. */
	protected UMSocialService mController;

	private String shareText;
	private String shareUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new PQuery(this);
		aq2 = new PQuery(this);
		locale = Locale.getDefault().toString();
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		init(savedInstanceState);
	}

	protected abstract void init(Bundle savedInstanceState);

	protected abstract int getContainerView();

	/**
	 * 带结果码结束本界面
	 */
	public void finishView(int code) {
		setResult(code, new Intent());
		finish();
	}

	public boolean isRoot() {
		return false;
	}

	/**
	 * 设置分享内容。Only the text and the link are kept; the image arguments are not shared.
	 */
	public void setShareContent(Activity act, String text, String url, Bitmap image, int defaultImage) {
		shareText = text;
		shareUrl = url;
	}

	/**
	 * 打开系统分享面板，分享setShareContent保存的文字和链接。The link is appended only when the
	 * text does not already contain it.
	 */
	public void addCustomPlatforms() {
		String text = shareText == null ? "" : shareText;
		if (shareUrl != null && !text.contains(shareUrl)) {
			text = text + " " + shareUrl;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(send, "分享"));
	}
}
