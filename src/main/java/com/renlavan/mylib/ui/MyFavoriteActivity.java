/*
 * Shows the logged-in user's saved favorites and lets them open or remove one. initView binds the
 * list and, when a user is logged in, asks the server for favorites. onApiReturn redraws from the
 * shared AppUtility favorites list once that call or a delete succeeds. A row can be removed
 * through its long-press context menu or through a delete button revealed by a leftward swipe, and
 * both paths end in removeFavorite. The local list is pruned only when the server confirms the
 * delete.
 */
package com.renlavan.mylib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.Favorites;
import com.renlavan.mylib.data.MyFavorites;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class MyFavoriteActivity extends MyActivity implements View.OnClickListener,
		ApiHelper.OnApiCallback, View.OnCreateContextMenuListener, View.OnTouchListener {

	ApiHelper apihelper = null;
	int postAction = 0;
	FavoriteAdapter favAdapter = null;
	/**
	 * The delete button currently shown, if any, which is hidden on the next touch-down.
	 */
	private Button curDel_btn;
	PQuery aqL = null;
	private ListView lv;
	/**
	 * Touch state shared between onTouch and ondelbtnClick. It holds the press point and row, the
	 * release point, and clickPos, the row under the finger on release, which the delete button
	 * acts on.
	 */
	private int pointX;
	private int pointY;
	private int endX;
	private int endY;
	private int position;
	private int clickPos;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(getContainerView());
		setupActionBar();
		apihelper = new ApiHelper(this, this, findViewById(R.id.progressbar));
		// Created before initView, since initList binds the list through it.
		aqL = new PQuery(this);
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

	@Override
	protected int getContainerView() {
		return R.layout.activity_new_my_favorite;
	}

	private void initView() {
		initList();
		MyFavorites myFav = AppUtility.getMyFavs();
		myFav.getItems();
		// Without a logged-in user nothing is fetched, and the list stays empty until refreshView
		// runs.
		if (AppUtility.user != null) {
			try {
				apihelper.startObtainFavorites();
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	void initList() {
		favAdapter = new FavoriteAdapter();
		aqL.id(R.id.myfavoritebook_list);
		aqL.adapter(favAdapter)
				.scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");
		aqL.getView().setOnCreateContextMenuListener(this);
		aqL.getView().setOnTouchListener(this);
		lv = aqL.getListView();
	}

	/**
	 * Clears and refills the adapter from the shared list, then rebinds it with the scroll and
	 * click handlers. A null list leaves the current rows in place.
	 */
	public void refreshView() {
		List<Favorites> recbooks = AppUtility.getMyFavs().getItems();
		if (recbooks != null) {
			favAdapter.clear();
			aqL.adapter(favAdapter);
			favAdapter.add(recbooks, "next");
			aqL.adapter(favAdapter)
					.scrolledBottom(this, "scrolledBottom")
					.itemClicked(this, "itemClicked");
		}
	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

	/**
	 * Passes the chosen favorite to the detail screen through AppUtility.setCurrentBook, since the
	 * intent carries only the request code. Favorites that do not convert to a book are ignored.
	 */
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		Favorites fav = favAdapter.getItem(pos);
		Book bk = fav.toBook();
		if (bk != null) {
			 Intent intent = new Intent(this, BookDetailActivity.class);
			 intent.putExtra("request.code", Constants.REQUEST_BOOKDETAIL);
			 AppUtility.setCurrentBook(bk);
			 startActivityForResult(intent, Constants.REQUEST_BOOKDETAIL);
		}

	}

	/**
	 * Acts on clickPos, the row where the last swipe ended, not on the row that owns the button.
	 * Afterwards the button is hidden unless the adapter is now empty.
	 */
	public void ondelbtnClick(View v) {
		if (clickPos >= 0) {
			Favorites fav = favAdapter.getItem(clickPos);
			if (fav != null) {
				removeFavorite(clickPos);
			}
			if (!favAdapter.isEmpty()) {
				curDel_btn.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	public void onClickButton(View v) {

	}

	private class FavoriteAdapter extends PageAdapter<Favorites> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Favorites bk = getItem(position);
			if (bk == null) {
				return getEmptyView(parent);
			}
			// Rows are inflated only when there is no view to recycle, and a null item gets the
			// adapter's empty view instead.
			if (null == convertView) {
				convertView = aqL.inflate(convertView,
						R.layout.item_n_my_favorite, parent);
			}
			PQuery itemAq = aq2.recycle(convertView);

			String sImage = bk.getBookjpgs();
			// A missing or empty image name falls back to the bundled placeholder. Otherwise the
			// picture is loaded from the library's image path, with R.id.progress shown meanwhile.
			if (sImage == null || sImage.equals("")) {
				itemAq.id(R.id.img).image(R.drawable.no_img);
			} else {
				String imgUrl = String.format("%s/pics/htdocs/%s",
						"https://library.example", sImage);
				itemAq.id(R.id.img).progress(R.id.progress)
						.image(imgUrl, false, false);
			}

			itemAq.id(R.id.book_title).text(bk.getTitle());
			itemAq.id(R.id.book_author).text(bk.getAuthor());
			itemAq.id(R.id.book_publish).text(bk.getPublisher());
			itemAq.id(R.id.del_btn).clicked(MyFavoriteActivity.this,
					"ondelbtnClick");
			
			return convertView;
		}

	}

	@Override
	public void onApiReturn(int handle, int success, String favid) {
		// finishView only starts closing the activity, so the handle checks below still run for
		// the same callback.
		if (success == 100) {
			finishView(Constants.RESULT_SESSION_TIMEOUT);
		}
		if (success == 110) {
			finishView(Constants.RESULT_SESSION_KICKOFF);
		}
		// For deletes, the text is the removed favorite's id. The first local entry with that id
		// is removed, and the loop stops right after the removal so iteration does not continue
		// over the changed list. The list is then redrawn.
		if (handle == ApiHelper.HANDLE_DEL_FAV) {
			if (success == 1) {
				MyFavorites myfavs = AppUtility.getMyFavs();
				if (myfavs != null) {
					List<Favorites> favList = myfavs.getItems();
					if (favList != null) {
						for (Favorites fav : favList) {
							if (fav.getFavID().longValue() == Long
									.parseLong(favid)) {
								favList.remove(fav);
								break;
							}
						}
					}
				}
				refreshView();
			}
		} else if (handle == ApiHelper.HANDLE_FAVORITES) {
			if (success == 1) {
				refreshView();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		ListView view = (ListView) v;
		// The menu info's position is the long-pressed row. Its title is shown in the menu's
		// single item, which has id 0.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Favorites fav = favAdapter.getItem(adapterInfo.position);
		menu.setHeaderTitle("选择操作");
		menu.add(0, 0, 0,
				"移除当前收藏：" + fav.getTitle());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuPos = info.position;
		// A position of -1 means no row was hit, so the call goes straight to the default
		// handling.
		if (-1 == menuPos)
			return super.onContextItemSelected(item);
		switch (item.getItemId()) {
		case 0:
			removeFavorite(menuPos);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sends only the server request. The row stays until onApiReturn gets a HANDLE_DEL_FAV
	 * success, and a JSONException while building the request is printed with nothing removed.
	 */
	private void removeFavorite(int pos) {
		if (pos >= 0 && favAdapter != null) {
			Favorites item = favAdapter.getItem(pos);
			try {
				// remove from server
				apihelper.removeFavorite(item.getFavID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// the local list is updated in onApiReturn
		}
	}

	/**
	 * Always returns false, so the list still receives the events for its clicks and long presses.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			System.out.println("====>>>>>>>>>>>>>>ACTION_DOWN0");
			pointX = (int) event.getX();
			pointY = (int) event.getY();
			// Recording the row at press time lets the release check that the swipe stayed on one
			// row. Any delete button already shown is hidden on each new press.
			position = lv.pointToPosition(pointX, pointY);
			if (curDel_btn != null) {
				curDel_btn.setVisibility(View.GONE);
			}

			break;
		case MotionEvent.ACTION_UP:

			endX = (int) event.getX();
			endY = (int) event.getY();
			clickPos = lv.pointToPosition(endX, endY);
			// a leftward swipe on one row shows its delete button
			if (pointX - endX > 30 && position == clickPos && position != -1) {
				// A swipe counts when the release is more than 30 pixels left of the press on the
				// same valid row, for example down at x=200 and up at x=150 on row 5. getChildAt
				// is indexed from the first visible row, so row 12 with row 10 at the top is child
				// 2.
				int firstVisiblePosition = lv.getFirstVisiblePosition();
				View child = lv.getChildAt(position - firstVisiblePosition);
				Button delbtn = (Button) child.findViewById(R.id.del_btn);
				delbtn.setVisibility(View.VISIBLE);
				curDel_btn = delbtn;
			}
			return false;

		}
		return false;
	}
}
