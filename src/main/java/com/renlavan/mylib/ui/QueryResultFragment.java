/*
 * Runs a book search against a server and shows the results in a pull-to-refresh list whose header
 * line reports progress and counts. A QueryClause, built from the fragment arguments or from the
 * setters, holds the POST address, the JSON body and the paging state. launchAjax sends it,
 * jsonCallback receives the reply, parseData loads the books into the shared query book store and
 * the adapter, and postRefreshCallback shows the outcome. Scrolling to the bottom moves the clause
 * to the next page and appends, while pulling down resets it to the first page and replaces the
 * list. The inAjax flag lets launchAjax send only one request at a time.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.MyBooks;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.PrefUtility;
import com.renlavan.mylib.util.QueryString;
import com.renlavan.mylib.util.SQLiteDBManager;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResultFragment extends Fragment {
	protected boolean debug = PrefUtility.isTestDevice();
	protected MyActivity act;
	protected PQuery aq, aq2;
	protected PQuery aqL;
	protected String locale;

	protected ArrayAdapter<CharSequence> mAdapter;
	protected String mSelection;
	protected int mPos;

	protected static long TEN_MIN = 10 * 60 * 1000;

	private View myview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout comes from getContainerView so a subclass can supply another; aq, aq2 and aqL
		// all start on this root view, and initPullList later rebinds aqL to the inner list.
		View view = inflater.inflate(getContainerView(), container, false);
		act = (MyActivity) getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);
		locale = act.locale;
		myview = view;
		header = null; // a new view gets its own header in initPullList
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup and the first request run inside this catch, so any exception is reported through
		// AQUtility instead of leaving the lifecycle call.
		try {
			init();
		} catch (Exception e) {
			AQUtility.report(e);
		}

	}

	// Inserts hyphens into a whole ISBN (10 or 13 digits) that was entered without them
	private String addRung(String queryString, String conString) {
		StringBuffer sb = new StringBuffer(queryString);
		// Only the isbn scope is changed; other scopes, input that already has hyphens, and
		// lengths or prefixes not matched below come back unchanged.
		if (conString.trim().equals("isbn")) {
			if (queryString.indexOf("-") == -1) {
				// Each insert counts positions in the already-grown buffer, so "7123456789"
				// becomes "7-123-45678-9".
				if (queryString.startsWith("7") && queryString.length() == 10) {
					sb.insert(1, "-");
					sb.insert(5, "-");
					sb.insert(11, "-");
				} else if (queryString.startsWith("97") && queryString.length() == 13) {
					// Worked through the same way, "9787123456789" becomes "978-7-123-45678-9".
					sb.insert(3, "-");
					sb.insert(5, "-");
					sb.insert(9, "-");
					sb.insert(15, "-");
				}
			}
		}
		return sb.toString();
	}

	protected void init() {

		// The view must be built first, because launchAjax writes into the header that
		// initPullList creates.
		initView();
		updateHeader();

		// A query string takes precedence over a category; with neither, or with no arguments,
		// nothing is fetched and the header shows a zero count.
		Bundle args = getArguments();
		if (args != null) {
			String queryString = args.getString("query.sting");
			String conString = args.getString("query.scope");
			String cateString = args.getString("query.category");
			if (queryString != null) {
				 this.queryClause = new QueryClause(queryString,conString);
				 launchAjax();
			} else if (cateString != null) {
				this.queryClause = null;
				this.queryClause = new QueryClause(cateString);
				launchAjax();
			}
		}
	}

	protected int getContainerView() {
		return R.layout.fragment_n_query;
	}

	private QueryClause queryClause = null;
	private SQLiteDBManager dbmgr = null;
	private PullToRefreshListView mPullRefreshListView;
	QueryAdapter queryAdapter;
	private View header;

	private int selectedColor;

	private void initPullList() {
		// A fresh adapter is made for each new view, so rows are refilled only by later replies.
		queryAdapter = new QueryAdapter();
		mPullRefreshListView = (PullToRefreshListView) myview
				.findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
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
						Toast.makeText(act, "End of List!", Toast.LENGTH_SHORT)
								.show();
					}
				});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// aqL is rebound to the inner ListView so the adapter, scroll and click hooks attach to
		// the list itself rather than to the pull wrapper.
		aqL = new PQuery(act, actualListView);
		// The header is inflated and added only while this view has none.
		if (header == null) {
			header = aqL.inflate(null, R.layout.header_query, null);
			actualListView.addHeaderView(header);
		}

		// The handlers are given by method name, so scrolledBottom and itemClicked must keep these
		// names and signatures.
		this.aqL.adapter(queryAdapter)
				.scrolledBottom(this, "scrolledBottom").itemClicked(this,
				"itemClicked");

		if (header != null) {
			this.aq2.id(header).clicked(this, "notiClicked");
		}
	}

	private void initView() {
		initPullList();
	}

	@Override
	public void onDestroyView() {
		aq.dismiss();
		aqL.dismiss();

		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}

	public void notiClicked(View view) {
		AQUtility.debug("clicked");
	}

	/**
	 * Replaces the clause and fetches; if a request is still running, launchAjax returns without
	 * sending.
	 */
	void setQueryString(String qStr, String cStr) {
		this.queryClause = null;
		this.queryClause = new QueryClause(qStr, cStr);
		launchAjax();
	}

	public void scrolledBottom(AbsListView view, final int scrollState) {
		Log.i("Query Activity", "Scroll to Bottom");
		// A missing clause or a reply that reported zero books means there is nothing more to page
		// through.
		if (this.queryClause == null || this.queryClause.totalCount == 0)
			return;

		// With 20 books reported and 6 loaded, the next page is requested; once count reaches 20,
		// only a notice is shown.
		if (this.queryClause.totalCount == this.queryClause.count) {
			Toast.makeText(act, "没有更多的数据", Toast.LENGTH_LONG).show();
		} else if (inAjax == 0) {
			queryClause.moreOne();
			launchAjax();
		}
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {

		// Positions below 2 are treated as non-book rows, so book n sits at position n + 2; a tap
		// at position 2 opens the first book.
		if (pos < 2)
			return;

		Book bk = queryAdapter.getItem(pos - 2);
		if (bk != null) {
			MainActivity.mainact.onBookDetail(bk);
		}
	}

	/**
	 * inAjax is 1 from sending a request until jsonCallback runs; inRefresh is 1 while a pull-down
	 * refresh waits on that request.
	 */
	private int inAjax = 0, inRefresh = 0;

	/**
	 * Ignored while a request is running, so the clause in use keeps its paging state until the
	 * reply arrives.
	 */
	public void setQueryClause(String q, String c, int p) {
		if (inAjax != 1) {

			this.queryClause = new QueryClause(q, c);
			launchAjax();
		}
	}

	public void setQueryClause(String cate) {
		if (inAjax != 1) {

			this.queryClause = new QueryClause(cate);
			launchAjax();
		}
	}

	private void launchAjax() {

		if (inAjax == 1)
			return;

		((TextView) header.findViewById(R.id.text_noti)).setText("正在查询。。。");
		// The JSON body goes out as a raw entity through the "%entity" param with a jwt header,
		// and the reply is routed by name to jsonCallback, held weakly.
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.url(this.queryClause.url).type(JSONObject.class)
				.weakHandler(this, "jsonCallback");
		cb.method(Constants.METHOD_POST)
				.header("Content-Type", "application/json")
				.header("jwt", AppUtility.getJwt())
				.param("%entity", this.queryClause.se);
		aq.progress(R.id.progressbar).ajax(cb);
		inAjax = 1;
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {

		// The busy flag is cleared first, so a later scroll or refresh can send again whatever the
		// outcome.
		inAjax = 0;
		if (inRefresh == 1) {
			mPullRefreshListView.onRefreshComplete();
			inRefresh = 0;
		}
		int success;
		if (json != null) {
			try {
				success = json.getInt("success");
				// Only success codes 1 and 1002 are accepted; a missing success key throws and
				// ends in the same failure text.
				if (success != 1 && success != 1002) {
					postRefreshCallback(false, "不正确的返回");
					return;
				} else {
					parseData(json);
					postRefreshCallback(true, null);
					return;
				}

			} catch (JSONException e) {
				postRefreshCallback(false, "不正确的返回");
				e.printStackTrace();
			}
		} else {
			postRefreshCallback(false,
					"错误:" + status.getCode() + ", " + status.getMessage());
		}
	}

	private boolean parseData(JSONObject json) {
		try {

			// The first page of a query empties the shared store; further pages add to it.
			if (this.queryClause.addMore == false)
				AppUtility.getQueryBook().clear();

			List<Book> newData;
			// Keyword replies are read with parse1 and category replies with parse; the new books
			// are appended to the adapter.
			if (this.queryClause.iskeyword) {
				newData = AppUtility.getQueryBook().parse1("books", json);
			} else {
				newData = AppUtility.getQueryBook().parse("books", json);
			}

			if (newData != null)
				queryAdapter.add(newData, "next");

			// Missing keys give 0. count is the number of books in the store across all pages, so
			// after three pages of 6 it is 18.
			this.queryClause.totalCount = json.optInt("count", 0);
			this.queryClause.count = AppUtility.getQueryBook().getItems().size();
			this.queryClause.currentCount = json.optInt("currentCount", 0);

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// Remember a new keyword search in the history unless it is already stored
		if (this.queryClause.addMore == false
				&& this.queryClause.iskeyword == true) {
			// The history match is on the exact query text, after any ISBN hyphens have been
			// added.
			SQLiteDBManager dbMgr = MainActivity.mainact.getDBMgr();
			List<QueryString> hr = dbMgr.retrieveQueryString();
			if (hr != null && !hr.isEmpty()) {
				for (QueryString qr : hr)
					if (qr.queryString.equals(this.queryClause.queryString))
						return true;
			}
			dbMgr.saveQueryString(this.queryClause.queryString,
					this.queryClause.condiString, this.queryClause.totalCount);
		}
		return true;
	}

	void postRefreshCallback(boolean succeeded, String error) {

		if (succeeded == true) {
			Toast.makeText(act, "获取数据成功", Toast.LENGTH_LONG).show();
			refreshView();

		} else {
			Toast.makeText(act, "获取数据失败", Toast.LENGTH_LONG).show();
			// A further page that failed is asked for again on the next scroll.
			if (queryClause.addMore)
				queryClause.pageIndex--;
			// The header keeps the failure text until the next query or a successful reply.
			TextView tv;
			tv = ((TextView) header.findViewById(R.id.text_noti));
			tv.setText("查询失败：" + error);
		}
	}

	private void refreshView() {

		// For a first page the adapter is cleared and refilled from the whole store, so the rows
		// parseData appended are not shown twice; further pages were already appended and only the
		// header changes.
		if (this.queryClause.addMore == false) {
			queryAdapter.clear();

			MyBooks books = AppUtility.getQueryBook();

			queryAdapter.add(books.getItems(), "next");

			this.aqL.adapter(queryAdapter).scrolledBottom(this,
					"scrolledBottom").itemClicked(this, "itemClicked");
		}
		updateHeader();
	}

	void updateHeader() {
		if (header != null) {
			TextView tv = (TextView) header.findViewById(R.id.text_noti);
			if (tv != null) {
				String text = "";
				if (queryClause != null)
					text = String
							.format("查询结果：%d/%d本书", queryClause.count,
									queryClause.totalCount);
				else
					text = "查询结果：0本书";

				tv.setText(text);
			}
		}
	}

	private class QueryAdapter extends PageAdapter<Book> {

		QueryAdapter() {
			super();
		}

		@Override
		public View render(int position, View convertView, ViewGroup parent) {

			// A null item gets the empty view; otherwise convertView is reused when present and
			// inflated when not.
			Book bk = getItem(position);
			View empty = null;
			if (bk == null)
				empty = getEmptyView(parent);
			else {
				if (convertView == null)
					convertView = aqL.inflate(convertView,
							R.layout.item_n_queryresult, parent);
				// aq2.recycle points the helper at this row, so the id lookups below reach this
				// row's children.
				PQuery aq3 = aq2.recycle(convertView);

				String sImage = bk.getBookjpgs();
				// Books with a null or empty picture name get the no_img drawable instead of a
				// download.
				if (sImage != null && !(sImage.equals(""))) {
					String imgUrl = String.format("%s/pics/htdocs/%s",
							"https://library.example", sImage);

					aq3.id(R.id.img).progress(R.id.item_progress)
							.image(imgUrl, false, false);
				} else {
					aq3.id(R.id.img).progress(R.id.progress)
							.image(R.drawable.no_img);
				}
				aq3.id(R.id.book_title).text(bk.getTitle());
				aq3.id(R.id.book_author).text(bk.getAuthor());
				aq3.id(R.id.book_publish).text(bk.getPublisher());
				empty = convertView;
			}
			return empty;
		}

	}

	/**
	 * Holds one search, keyword or category, with the address and body for the current page;
	 * moreOne and reset rebuild both. A non-null queryString selects keyword mode.
	 */
	private class QueryClause {

		public QueryClause(String category) {

			this.cateString = category;
			addMore = false;

			this.makeCategory();
		}

		public QueryClause(String q, String condition) {

			this.queryString = q;
			this.condiString = condition;
			addMore = false;

			this.queryString = addRung(this.queryString, this.condiString);

			// The hyphenated ISBN is written back into the main search box.
			MainActivity.mainact.aq
					.id(R.id.search_edittext).text(queryString);
			this.makeKeyword();

		}

		/**
		 * From pageIndex 0 this builds the body for page 1 and sets addMore, so parseData and
		 * refreshView append rather than replace.
		 */
		public void moreOne() {

			pageIndex++;
			addMore = true;
			if (queryString != null)
				this.makeKeyword();
			else
				makeCategory();
		}

		/**
		 * Used by pull-down refresh: it zeroes the page and counts and clears addMore, so the next
		 * reply replaces the store.
		 */
		public void reset() {
			pageIndex = 0;
			addMore = false;
			page = 0;
			totalCount = 0;
			count = 0;
			currentCount = 0;
			url = "";
			se = null;
			if (queryString != null)
				this.makeKeyword();
			else
				makeCategory();
		}

		/**
		 * The site address comes from preferences with a default; the body carries the category
		 * number, the zero-based page index and a page size of 6.
		 */
		private void makeCategory() {
			String siteurl = PrefUtility.get("pref.siteurl",
					"https://library.example");
			this.url = String.format("%s/cloudils/api/search/GlobalCategory",
					siteurl);
			iskeyword = false;
			JSONObject jo = new JSONObject();
			try {
				jo.putOpt("classNum", this.cateString);
				jo.putOpt("pageIndex", pageIndex);
				jo.putOpt("pageCounts", itemnumbers);

			} catch (JSONException e1) {
				Log.w("Launch Query", "JSONException");
				e1.printStackTrace();
			}
			// If encoding fails, se stays null and the request goes out without a body.
			this.se = null;
			try {
				this.se = new StringEntity(jo.toString(), "UTF-8");
				;
			} catch (UnsupportedEncodingException e) {
				Log.w("Launch Query", "JSONException");
				e.printStackTrace();
			}
		}

		/**
		 * Upper-cases only the first character; s must not be empty, since charAt(0) is read.
		 */
		private String toUpperCaseFirstOne(String s) {
			if (Character.isUpperCase(s.charAt(0)))
				return s;
			else
				return (new StringBuilder())
						.append(Character.toUpperCase(s.charAt(0)))
						.append(s.substring(1)).toString();
		}

		private String toLowCase(String queryString) {
			
			return queryString.toLowerCase();
			
		}

		/**
		 * Like makeCategory, but posts to the index search with the lower-cased keyword and the
		 * scope as its condition.
		 */
		private void makeKeyword() {
			this.iskeyword = true;
			String siteurl = PrefUtility.get("pref.siteurl",
					"https://library.example");
			this.url = String.format("%s/cloudils/api/search/GlobalByindex",
					siteurl);
			JSONObject jo = new JSONObject();
			try {
				jo.putOpt("keyword", queryString.toLowerCase());
				jo.putOpt("condition", this.condiString);
				jo.putOpt("pageIndex", pageIndex);
				jo.putOpt("pageCounts", itemnumbers);
			} catch (JSONException e1) {
				Log.w("Launch Query", "JSONException");
				e1.printStackTrace();
			}
			this.se = null;
			try {
				this.se = new StringEntity(jo.toString(), "UTF-8");
				;
			} catch (UnsupportedEncodingException e) {
				Log.w("Launch Query", "JSONException");
				e.printStackTrace();
			}

		}

		public String url;
		public StringEntity se;
		public int pageIndex = 0;
		/**
		 * Page size sent as pageCounts, which also sets how many books each page adds.
		 */
		private final int itemnumbers = 6;
		public String cateString = null;
		public String queryString = null, condiString = null;
		public boolean addMore = false, iskeyword = false;
		public int page = 0, totalCount = 0, count = 0, currentCount = 0;
	}

	/**
	 * Stores the chosen position in mPos and saves it as a string under "searchscope1".
	 */
	private class myOnItemSelectedListener implements
			android.widget.AdapterView.OnItemSelectedListener {

		ArrayAdapter<CharSequence> mLocalAdapter;
		Activity mLocalContext;

		public myOnItemSelectedListener(Activity c,
				ArrayAdapter<CharSequence> ad) {
			this.mLocalContext = c;
			this.mLocalAdapter = ad;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {
			mPos = pos;
			PrefUtility.put("searchscope1", Integer.toString(mPos));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {

			// Call onRefreshComplete when the list has been refreshed.
			if (inAjax == 1 || inRefresh == 1 || queryClause == null) {
				inRefresh = 0;
				mPullRefreshListView.onRefreshComplete();
			} else {
				queryClause.reset();
				launchAjax();
				// Set after sending; the reply arrives later, and jsonCallback then calls
				// onRefreshComplete and clears the flag.
				inRefresh = 1;
				super.onPostExecute(result);
			}
		}
	}

}
