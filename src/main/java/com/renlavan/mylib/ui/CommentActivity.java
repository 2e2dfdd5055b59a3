/*
 * Shows the current book's comments in a pull-to-refresh list, lets the user post one, and merges
 * Douban reviews into the same list. Comments come from a GET to the site's comments endpoint and
 * are kept in the per-book MyComments cache from AppUtility. Every load result ends in
 * postRefreshCallback, which then requests Douban comments; onApiReturn appends those to the same
 * cache. A post sends JSON, and on success the new Comment joins the cache with the server's id.
 * refreshView always rebuilds the adapter from that cache.
 */
package com.renlavan.mylib.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Comment;
import com.renlavan.mylib.data.DouBanComment;
import com.renlavan.mylib.data.MyComments;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.PrefUtility;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends MyActivity implements View.OnTouchListener,
		ApiHelper.OnApiCallback {
	private CommentAdapter comAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * pointX, pointY and position hold the touch-down coordinates and the list row under them;
	 * endX, endY and clickPos hold the same for touch-up.
	 */
	private int pointX, pointY, endX, endY, position, clickPos;
	private Button curDel_btn;
	private ListView lv;
	private ApiHelper apiHelper;
	private View header;
	private PQuery aqL;
	private Comment delItem = null;
	/**
	 * Kept from the POST until its callback, so the server's comment id can be set on it before it
	 * joins the cache.
	 */
	private Comment postItem = null;

	/**
	 * Set to 1 while a GET or POST is in flight; GetDataTask reads it so a pull does not start a
	 * second load.
	 */
	private int inAjax = 0;
	/**
	 * Set to 1 when a pull gesture started a load, so the next result callback knows to stop the
	 * refresh animation and reset the flag.
	 */
	private int inRefresh = 0;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		// Show the Up button in the action bar.
		setupActionBar();

		apiHelper = new ApiHelper(this, this, findViewById(R.id.progressbar));

		initView();
	}

	/**
	 * The request is keyed by the current book's ISBN, and the reply arrives in onApiReturn with
	 * HANDLE_DOUBAN_COMMENT.
	 */
	private void requestDoubanComment() {
		try {
			apiHelper
					.getDoubanComment(AppUtility.getCurrentBook().getIsbn());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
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

	@Override
	protected int getContainerView() {
		return R.layout.activity_comment;
	}

	// refreshView 刷新整个一览的数据
	void refreshView() {
		// Clearing first and then re-adding the whole cache keeps earlier fills from piling up as
		// duplicates.
		comAdapter.clear();
		Long bkid = AppUtility.getCurrentBook().getBookRecNo();
		MyComments mycomms = AppUtility.getMycomments(bkid);
		if (mycomms != null)
			comAdapter.add(mycomms.getItems(), "next");

		updateHeader();
	}

	// 刷新新的头部信息
	void updateHeader() {
		if (header != null) {
			String text;
			TextView tv = (TextView) findViewById(R.id.text_fav);
			if (tv != null) {
				// The count is read from the adapter, so it reflects the list only after the
				// adapter has been refilled.
				text = String.format("%d条评论(部分评论来自豆瓣)",
						comAdapter.getCount());
				tv.setText(text);
			}
		}
	}

	private void initPullList() {

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// The last-updated label shows the abbreviated date and time at which the
						// pull happened.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});
		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						Toast.makeText(CommentActivity.this, "已到列表底部",
								Toast.LENGTH_SHORT).show();
					}
				});

		// The inner ListView receives the header, the adapter and the touch listener; the wrapper
		// handles only the pull gesture.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		lv = actualListView;

		aq2.id(actualListView);
		aqL = new PQuery(this, actualListView);

		// This guard keeps the header from being added twice if the list setup runs again.
		if (header == null) {
			header = aq2.inflate(null, R.layout.header_favorite, null);
			actualListView.addHeaderView(header);
		}

		/*
		 * set listview data adapter
		 */
		aqL.adapter(comAdapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

		if (header != null)
			aq2.id(header).clicked(this, "notiClicked");

		lv.setOnTouchListener(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only records coordinates and rows; it returns false, so the list still handles its own
		// scrolling and clicks.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("====>>>>>>>>>>>>>>ACTION_DOWN0");
			pointX = (int) event.getX();
			pointY = (int) event.getY();

			position = lv.pointToPosition(pointX, pointY);
			if (curDel_btn != null)
				curDel_btn.setVisibility(View.GONE);

			break;
		case MotionEvent.ACTION_UP:
			System.out.println("====>>>>>>>>>>>>>>ACTION_UP1");
			endX = (int) event.getX();
			endY = (int) event.getY();
			clickPos = lv.pointToPosition(endX, endY);
			// A left swipe counts when the finger moved more than 30 pixels leftward and lifted on
			// the same row it pressed. For example, down at x=200 and up at x=150 on row 4
			// qualifies.
			if ((pointX - endX > 30) && (position == clickPos)) {
				// 左滑动
				int first = lv.getFirstVisiblePosition();
				View itemView = lv.getChildAt(position - first);// 获取当前点击的item布局

			}
			break;
		}
		return false;
	}

	@Override
	public boolean isRoot() {
		return true;
	}

	private void initView() {
		aq.id(R.id.button_post_comment).clicked(this, "postComment");

		comAdapter = new CommentAdapter();

		initPullList();
		Long bkid = AppUtility.getCurrentBook().getBookRecNo();
		MyComments mycomms = AppUtility.getMycomments(bkid);
		// A cache that exists but is not marked checked starts a network load; otherwise the
		// cached items are shown at once with no request.
		if (mycomms != null && mycomms.isChecked() == false) {
			launchAjax();
		} else {
			comAdapter.add(mycomms.getItems(), "next");
			aqL.adapter(comAdapter).itemClicked(this, "itemClicked");

		}

		updateHeader();
	}

	public void notiClicked(View view) {

		AQUtility.debug("clicked");

	}

	public void scrolledBottom(AbsListView view, int scrollState) {
		AQUtility.debug("bottom");
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

	}

	public void postComment(View v) {
		// The soft keyboard is toggled with HIDE_NOT_ALWAYS before the text is read.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);

		EditText et = (EditText) findViewById(R.id.edit_comment);
		String info = et.getText().toString();
		info = info.trim();
		// Blank or whitespace-only input is dropped with no message; otherwise the trimmed text is
		// posted.
		if (info.equals("")) {
			return;
		}
		postComment(info);
	}

	private void postComment(String comment) {

		// The URL is the saved site URL, or the default, followed by /cloudils/api/<book record
		// number>/comments, the same URL launchAjax builds.
		String siteurl = PrefUtility.get("pref.siteurl",
				"https://library.example");
		Long bookId = AppUtility.getCurrentBook().getBookRecNo();
		String url = String.format("%s/cloudils/api/%d/comments", siteurl,
				bookId);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(url).type(JSONObject.class)
				.weakHandler(this, "postCommentCallback");

		// The local Comment carries the user id, text, time, book id and display name; its
		// commentId is filled in only after the server replies.
		postItem = new Comment();
		postItem.setUserId(AppUtility.user.getUserId());
		postItem.setComments(comment);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String now = sdf.format(new Date());

		postItem.setCommentTime(new Date());
		postItem.setBookId(bookId);
		postItem.setUserDisplayName(AppUtility.user.getUserDisplay());

		JSONObject jo = postItem.buildJSON();
		// If buildJSON returns null, nothing is sent and inAjax stays as it was.
		if (jo != null) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(jo.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The body goes as a raw UTF-8 JSON entity under the "%entity" parameter, with the
			// session's jwt sent as a header.
			cb.method(AQuery.METHOD_POST)
					.header("Content-Type", "application/json")
					.header("jwt", AppUtility.getJwt()).param("%entity", entity);

			aq.ajax(cb);
			inAjax = 1;
		}

	}

	public void postCommentCallback(String url, JSONObject json,
			AjaxStatus status) {

		// A null json means the request itself failed, and status supplies the code and message
		// for the error string.
		if (json != null) {
			int success;
			try {
				success = json.getInt("success");
			} catch (JSONException e) {
				postPostCallback(false, "不正确的返回");
				e.printStackTrace();
				return;
			}

			// Only success == 1 adds the comment to the cache; commentId falls back to 0 when the
			// reply lacks it.
			if (1 == success) {

				Long bkid = AppUtility.getCurrentBook().getBookRecNo();
				MyComments mycom = AppUtility.getMycomments(bkid);
				if (mycom != null) {
					Long cid = json.optLong("commentId", 0);
					postItem.setCommentId(cid);
					mycom.add(postItem);
				}
				postPostCallback(true, null);

			}
			else {
				postPostCallback(false, "error code" + success);
			}
		} else {

			// ajax error
			postPostCallback(
					false,
					"错误:" + status.getCode() + ", "
							+ status.getMessage());

		}
	}

	// 评论后 刷新一览
	void postPostCallback(boolean succeeded, String error) {

		// Both flags are reset here, so a pull that started while a post was running also stops
		// its animation.
		inAjax = 0;
		if (inRefresh == 1) {
			mPullRefreshListView.onRefreshComplete();
			inRefresh = 0;
		}
		if (succeeded) {

			Toast toast = Toast.makeText(this, "发表评论成功",
					Toast.LENGTH_LONG);
			toast.show();

			refreshView();

		} else {
			Toast toast = Toast.makeText(this, "发表评论失败",
					Toast.LENGTH_LONG);
			toast.show();

		}
	}

	private class CommentAdapter extends PageAdapter<Comment> {
		@Override
		public View render(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Comment bk = getItem(position);
			// A null item gets the adapter's empty view instead of a comment row.
			if (bk == null) {
				v = getEmptyView(parent);
				return v;
			}

			// A row is inflated only when there is no convertView to reuse; every field is then
			// rewritten, so no text from an earlier comment remains.
			if (v == null) {
				v = aqL.inflate(convertView, R.layout.item_comment, parent);
			}

			PQuery aq3 = aq2.recycle(v);

			aq3.id(R.id.tb).background(R.drawable.e_finance_time);
			aq3.id(R.id.desc).text(bk.getComments());
			aq3.id(R.id.name).text(bk.getUserDisplayName());

			return v;

		}
	}

	private void onEndCart() {
		finish();
	}

	/**
	 * Runs on a pull gesture: it starts a load unless one is already in flight, then marks
	 * inRefresh so the result callback ends the animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {

				if (inAjax == 0) {
					launchAjax();
				}
				inRefresh = 1;

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * A GET with the jwt header; the reply goes to jsonCallback through a weak handler on this
	 * activity.
	 */
	private void launchAjax() {

		String siteurl = PrefUtility.get("pref.siteurl",
				"https://library.example");
		String url = String.format("%s/cloudils/api/%d/comments", siteurl,
				AppUtility.getCurrentBook().getBookRecNo());
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();

		cb.url(url).type(JSONObject.class)
				.weakHandler(this, "jsonCallback");

		cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt())
				.header("Content-Type", "application/json");

		aq.ajax(cb);
		inAjax = 1;
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {

		if (json != null) {
			int success;
			try {
				success = json.getInt("success");
			} catch (JSONException e) {
				postRefreshCallback(false, "不正确的返回");
				e.printStackTrace();
				return;
			}

			// On success the cache is cleared, Douban entries included, and refilled from the
			// "data" field; any exception during this reports a failure instead.
			if (1 == success) {
				try {
					Long bkid = AppUtility.getCurrentBook().getBookRecNo();
					MyComments mycomms = AppUtility.getMycomments(bkid);
					mycomms.clear();
					mycomms.parse("data", json);
					postRefreshCallback(true, null);
				} catch (Exception e) {
					postRefreshCallback(false, "不正确的返回数据格式");
					e.printStackTrace();
				}
			}
			else {
				postRefreshCallback(false, "error code" + success);
			}
		} else {

			// ajax error
			postRefreshCallback(
					false,
					"错误:" + status.getCode() + ", "
							+ status.getMessage());

		}
	}

	// 请求后,刷新一览
	void postRefreshCallback(boolean succeeded, String error) {
		// The Douban request runs after every load, whether it succeeded or failed.
		inAjax = 0;
		if (inRefresh == 1) {
			mPullRefreshListView.onRefreshComplete();
			inRefresh = 0;
		}
		if (succeeded) {

			Toast toast = Toast.makeText(this, "获取数据成功",
					Toast.LENGTH_LONG);
			toast.show();

			refreshView();

		} else {
			Toast toast = Toast.makeText(this, "获取数据失败",
					Toast.LENGTH_LONG);
			toast.show();
		}

		requestDoubanComment();
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Douban entries become Comments carrying only text and display name, with no id, user or
		// time. They replace the earlier ones in the same per-book cache.
		if (handle == ApiHelper.HANDLE_DOUBAN_COMMENT && success == 1) {
			List<DouBanComment> commentList = AppUtility.getDouBanComments()
					.getItems();
			if (commentList != null) {
				// Douban entries (no comment id) from an earlier request are dropped first, since a
				// failed reload leaves them in the cache.
				List<Comment> cached = AppUtility.getMycomments(AppUtility.getCurrentBook().getBookRecNo()).getItems();
				for (int i = cached.size() - 1; i >= 0; i--)
					if (cached.get(i).getCommentId() == null)
						cached.remove(i);
				for (DouBanComment temp : commentList) {
					Long bkid = AppUtility.getCurrentBook().getBookRecNo();
					MyComments mycomms = AppUtility.getMycomments(bkid);
					Comment tempComment = new Comment();
					tempComment.setComments(temp.getSummary());
					tempComment.setUserDisplayName(temp.getPeoplename());
					mycomms.getItems().add(tempComment);
				}
			}

			// refreshView runs even when Douban returned no list, so the header count is still
			// refreshed.
			refreshView();

		}

	}

}
