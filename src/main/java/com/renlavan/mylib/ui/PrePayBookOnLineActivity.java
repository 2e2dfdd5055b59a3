/*
 * Shows a paged list of books that can be filtered by category or title and lets the user reserve
 * one from a list row. initView wires the views, asks ApiHelper for the category list, and seeds
 * the list from AppUtility.getPayBooks(). Later pages are requested four at a time by the list's
 * bottom listener, a category pick in the PopType drop-down, or the search button, and every reply
 * comes back through onApiReturn. That callback appends the newest page to mockValues, the same
 * list the adapter shows and the item-click handler indexes. curpage, currentClasses and isRequest
 * carry the paging state between these handlers.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Pay4UBook;
import com.renlavan.mylib.push.StringUtils;
import com.renlavan.mylib.swipelistview.CardsAnimationAdapter;
import com.renlavan.mylib.swipelistview.SwipeListView;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import greendroid.widget.PopType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PrePayBookOnLineActivity extends MyActivity implements
		SwipeRefreshLayout.OnRefreshListener, ApiHelper.OnApiCallback {
	private LinearLayout btnBack;
	private TextView textTitle;
	private ImageView btnSearch;
	private EditText editSearch;
	private MyActivity act = null;
	protected PQuery aq = null;
	private OnLineBookAdapter adapter;
	SwipeListView listBook;
	private ApiHelper apiHelper;
	private LinearLayout btnType;
	private TextView textType;
	private PopType popType;
	private SwipeRefreshLayout swipeLayout;
	protected ProgressBar mProgressBar;
	private AlertDialog dialog;
	AlertDialog.Builder builder;
	/**
	 * Index of the chosen category; it starts at 0, so picking the first entry before any other
	 * choice is ignored by the check in the drop-down listener.
	 */
	private int selectPos;
	/**
	 * Category labels with the all entry at index 0, built by updateClasses; null until the
	 * category request succeeds.
	 */
	private List<String> classesList;
	/**
	 * Rows gathered across all pages; the adapter is handed this same list, so both show the same
	 * rows in the same order.
	 */
	List<Pay4UBook> mockValues = new ArrayList<Pay4UBook>();
	/**
	 * Category used by the bottom listener; the default literal means no category filter.
	 */
	private String currentClasses = "全部";
	/**
	 * Zero-based page of the last request; the bottom listener pre-increments it, so the first
	 * scroll to the bottom asks for page 1.
	 */
	private int curpage = 0;
	/**
	 * Becomes false once a page comes back short or empty, which stops further bottom-of-list
	 * requests until a search or category pick sets it again.
	 */
	private boolean isRequest = true;

	private void initView() {
		getActionBar().hide();//隐藏掉整个ActionBar，包括下面的Tabs
		// The activity is both context and callback, so each request's result is delivered to
		// onApiReturn.
		apiHelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		// The reply is handled in onApiReturn, whose updateClasses fills popType and textType,
		// which initClasses sets up further down.
		requestPayBookClasses();
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// btn
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		// title
		textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText("你选书我买单");
		// pop up
		initClasses();
		btnSearch = (ImageView) findViewById(R.id.btn_search);
		// text
		editSearch = (EditText) findViewById(R.id.edit_search_pre_book);
		// list
		listBook = (SwipeListView) findViewById(R.id.list_online_book);
		// Replaced by the adapter that initMock builds below; that later instance is the one rows
		// and reservations use.
		adapter = new OnLineBookAdapter(this);
		listBook.setAdapter(adapter);
		// Runs when the user reaches the bottom of the list and loads the next page of four.
		listBook.setOnBottomListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("setOnBottomListener", "=========setOnBottomListener");
				try {
					if (isRequest) {
						String editSearchString = editSearch.getText()
								.toString();

						// Search text takes priority over the category: any non-blank entry uses
						// the title query.
						if (StringUtils.isBlank(editSearchString)) {

							if ("全部".equals(currentClasses)) {
								apiHelper.queryPay4UOnlineBook(++curpage, 4);
							} else {
								requestPayBookByClass(currentClasses,
										++curpage);
							}

						} else {
							apiHelper.queryPay4UOnlineBookByTitle(
									editSearchString, ++curpage, 4);
						}
					} else {
						// Nothing more to load, so only the loading footer is cleared.
						mProgressBar.setVisibility(View.GONE);
						listBook.onBottomComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		listBook.onBottomComplete();
		initMock();
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 搜索
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String editSearchString = editSearch.getText().toString();
					// A blank entry does nothing; otherwise paging restarts at page 0 and the
					// earlier rows are dropped so the new results are not mixed with them.
					if (!StringUtils.isBlank(editSearchString)) {
						curpage = 0;
						apiHelper.queryPay4UOnlineBookByTitle(editSearch
								.getText().toString(), curpage, 4);
						mockValues.clear();
						isRequest = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 搜索关键字
		editSearch.setOnKeyListener(new EditText.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only checks for an empty entry and shows a hint, it does not search;
				// returning false lets the key still reach the text field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					checkSearch();
				}
				return false;
			}
		});

		listBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(PrePayBookOnLineActivity.this,
						PrePayBookOnLineDetailsActivity.class);
				// The click position is used directly as an index into mockValues.
				intent.putExtra("data", mockValues.get(pos));
				startActivity(intent);
			}
		});
	}

	private void initClasses() {
		btnType = (LinearLayout) findViewById(R.id.btn_right);
		textType = (TextView) findViewById(R.id.text_paybook_type);
		popType = new PopType(PrePayBookOnLineActivity.this);

		// btn
		btnType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popType.showAsDropDown(btnType);
			}
		});

		popType.setOnItemClickListener(new PopType.OnPoTypeItemClickListener() {
			@Override
			public void onItemClick(int index) {
				// Picking the category that is already selected is ignored.
				if (selectPos != index) {
					selectPos = index;
					textType.setText(classesList.get(index));
					currentClasses = classesList.get(index);
					// A new category resets paging: page 0, an empty list and requests enabled
					// again.
					curpage = 0;
					mockValues.clear();
					isRequest = true;
					try {
						if (isRequest) {
							String editSearchString = editSearch.getText()
									.toString();
							if (StringUtils.isBlank(editSearchString)) {
								if ("全部".equals(classesList.get(index))) {
									apiHelper.queryPay4UOnlineBook(curpage,
											4);
								} else {
									requestPayBookByClass(
											classesList.get(index), curpage);
								}
							} else {
								apiHelper.queryPay4UOnlineBookByTitle(
										editSearchString, curpage, 4);
							}
						} else {
							mProgressBar.setVisibility(View.GONE);
							listBook.onBottomComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Page size is fixed at 4, as in the other queries; a JSONException is only printed.
	 */
	private void requestPayBookByClass(String type, int page) {
		try {
			apiHelper.queryPay4ClassesBook(type, page, 4);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initMock() {
		// Seeds the list with the book page AppUtility currently holds; an empty result shows a
		// no-data toast.
		mockValues.addAll(AppUtility.getPayBooks().getItems());
		if (mockValues.size() == 0) {
			Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show();
		}
		adapter = new OnLineBookAdapter(this);
		adapter.setDataList(mockValues);

		// Wraps the adapter for card animations; this replaces the plain adapter set on the list
		// in initView.
		AnimationAdapter animationAdapter = new CardsAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listBook);
		listBook.setAdapter(animationAdapter);
	}

	private void requestPayBookClasses() {
		try {
			apiHelper.queryPay4Classes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void checkSearch() {
		String text = editSearch.getText().toString();
		// All three tests come down to an empty string; only a hint toast is shown and no request
		// is sent.
		if (text == null || "".equals(text) || text.length() == 0) {
			Toast.makeText(this, "请输入要搜索的书名", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows a confirm dialog for reserving the row at position; confirming sends that book's id
	 * through queryPay4UOnlinePre, and the reply's message is shown by onApiReturn.
	 */
	private void onlinePreBook(final int position) {
		LayoutInflater inflater = LayoutInflater.from(this);
		builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.dialog_return_book, null);
		final Button btnBack = (Button) view.findViewById(R.id.btn_dialog_back);
		final Button btnConfirmed = (Button) view
				.findViewById(R.id.btn_dialog_confirmed);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog is the field assigned at the end of this method, so it is set before
				// either button can be tapped.
				dialog.dismiss();
			}
		});

		btnConfirmed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative position skips both the request and the dismiss.
				if (position >= 0) {
					Pay4UBook book = adapter.getItem(position);
					if (book != null) {
						try {
							apiHelper.queryPay4UOnlinePre(book.getId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					dialog.dismiss();
				}
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.show();

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// The layout must be set before initView, which looks up every view by id.
		setContentView(getContainerView());
		initView();
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_pre_pay_bookstore_online;
	}

	/**
	 * Pull-to-refresh makes no request; it only rebinds the rows already held and stops the
	 * refresh spinner.
	 */
	@Override
	public void onRefresh() {
		mProgressBar.setVisibility(View.VISIBLE);
		adapter.setDataList(mockValues);
		adapter.notifyDataSetChanged();
		swipeLayout.setRefreshing(false);
		mProgressBar.setVisibility(View.GONE);
		listBook.onBottomComplete();
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Both the full-list and title queries end here; the page is read from
		// AppUtility.getPayBooks() rather than from message.
		if (handle == ApiHelper.HANDLE_PAY4U_ONLINE_QUERY || handle == ApiHelper.HANDLE_PAY4U_ONLINE_QUERY_TITLE) {
			/**
			 * 线上借阅查询回调
			 */
			if (success == 1) {
				Log.e("onApiReturn", message);
				List<Pay4UBook> items = AppUtility.getPayBooks().getItems();
				if (items != null && items.size() > 0) {
					// A page shorter than 4 is the last one: for example 3 items are appended,
					// isRequest becomes false and the no-more toast shows.
					if (items.size() < 4) {
						isRequest = false;
					}
					mProgressBar.setVisibility(View.VISIBLE);
					mockValues.addAll(items);
					adapter.setDataList(mockValues);
					adapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.GONE);
					listBook.onBottomComplete();
					if (!isRequest) {
						Toast.makeText(this, "没有更多参加活动的书啦!",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// An empty page also ends paging, but without a toast.
					isRequest = false;
					mProgressBar.setVisibility(View.GONE);
					listBook.onBottomComplete();
				}
			}

		} else if (handle == ApiHelper.HANDLE_PAY4U_ONLINE_RESERVE_BOOK) {
			/**
			 * 线上预借回调
			 */
			new AlertDialog.Builder(this).setTitle("你选书，我买单")
					.setMessage(message)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						// The button only closes the dialog.
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).show();
		} else if (handle == ApiHelper.HANDLE_PAY4U_CLASSES) {
			/**
			 * 预借类别回调
			 */
			if (success == 1) {
				// 更新预借类别
				updateClasses();
			} else {
				// A failed category request shows the returned message and leaves classesList
				// unset.
				new AlertDialog.Builder(this).setTitle("你选书，我买单")
						.setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						}).show();
			}
		}
	}

	/**
	 * Puts the all label at index 0, ahead of the returned categories, or builds a list holding
	 * just that label when none came back; the drop-down and the type text both start on that
	 * entry, matching selectPos 0.
	 */
	private void updateClasses() {
		classesList = AppUtility.getPayBookClasses().getItems();
		if (classesList != null) {
			classesList.add(0, getResources().getString(R.string.all));
		} else {
			classesList = new ArrayList<String>();
			classesList.add(getResources().getString(R.string.all));
		}
		popType.addItems(classesList);
		textType.setText(classesList.get(0));
	}

	public class OnLineBookAdapter extends BaseAdapter {
		List<Pay4UBook> dataList = new ArrayList<Pay4UBook>();
		private LayoutInflater inflater;

		public OnLineBookAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the row position bound in getView so the reserve button opens the dialog for that
		 * row.
		 */
		class lvButtonListener implements View.OnClickListener {
			private int position;

			lvButtonListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				onlinePreBook(position);
			}
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Pay4UBook getItem(int position) {
			// A null list gives null; a position past the end throws from List.get.
			return dataList == null ? null : dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView imageBook;
			TextView textBookName;
			TextView textBookPublisher;
			TextView textBookAuther;
			TextView textBookIsbn;
			TextView textRemainNumber;
			Button btnSeeBook;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			Pay4UBook pay4uBook = getItem(position);
			// Inflates and caches child views only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_pre_pay_book_online_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageBook = (ImageView) convertView
						.findViewById(R.id.image_online_book_item);
				viewHolder.textBookName = (TextView) convertView
						.findViewById(R.id.text_online_item_book_name);
				viewHolder.textBookPublisher = (TextView) convertView
						.findViewById(R.id.text_online_item_book_publisher);
				viewHolder.textBookAuther = (TextView) convertView
						.findViewById(R.id.text_online_item_book_auther);
				viewHolder.textBookIsbn = (TextView) convertView
						.findViewById(R.id.text_online_item_book_isbn);
				viewHolder.textRemainNumber = (TextView) convertView
						.findViewById(R.id.text_online_item_book_remain_number);
				viewHolder.btnSeeBook = (Button) convertView
						.findViewById(R.id.btn_see_book);
				// 为优化ListView做准备
				convertView.setTag(viewHolder);
			} else {
				// 为优化ListView
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 加载图片
			PQuery aq = aq2.recycle(convertView);
			String sImage = pay4uBook.getBookjpgb();
			String base_url = "https://library.example";
			String imgUrl;

			// Only image paths that start with a slash are joined to the base address under
			// pics/htdocs; anything else, including null or empty, shows the no_img drawable.
			if (sImage != null && !sImage.equals("") && sImage.startsWith("/")) {
				imgUrl = String.format("%s/pics/htdocs/%s",base_url, sImage);

				aq.id(R.id.image_online_book_item).progress(R.id.progress)
						.image(imgUrl, false, false);
			} else {
				aq.id(R.id.image_online_book_item).progress(R.id.progress)
						.image(R.drawable.no_img);
			}
			viewHolder.textBookName.setText(pay4uBook.getTitle());
			viewHolder.textBookPublisher.setText(pay4uBook.getPublisher());
			viewHolder.textBookAuther.setText(pay4uBook.getAuthor());
			viewHolder.textBookIsbn.setText(pay4uBook.getIsbn());
			int total = pay4uBook.getTotal();
			int done = pay4uBook.getDone();
			// Free places are total minus done minus reserved, clamped at 0: total 10, done 3,
			// reserved 4 gives 3; total 5, done 4, reserved 2 gives -1, shown as 0.
			int remain = total - done - pay4uBook.getReservenum();
			if (remain <= 0) {
				remain = 0;
			}

			viewHolder.textRemainNumber.setText("剩余名额：" + remain);
			// 图书预借事件
			viewHolder.btnSeeBook.setOnClickListener(new lvButtonListener(
					position));
			return convertView;
		}

		public List<Pay4UBook> getDataList() {
			return dataList;
		}

		/**
		 * Keeps the caller's list itself rather than a copy; the activity passes mockValues, so
		 * rows it adds later appear after notifyDataSetChanged.
		 */
		public void setDataList(List<Pay4UBook> dataList) {
			this.dataList = dataList;
		}
	}
}
