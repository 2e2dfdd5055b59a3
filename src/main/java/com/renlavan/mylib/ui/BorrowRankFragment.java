/*
 * Shows the most-borrowed books as one tab of the home screen, with the first three in a numbered
 * grid and the rest in a list. On creation it reads the ranking cached by
 * AppUtility.getBestBooks(). If the cache is empty it asks ApiHelper to fetch it, and a successful
 * callback calls refreshView. Tapping a book in either view opens its details through
 * MainActivity.mainact, and the other two tab labels switch tabs there. All five query helpers are
 * built over the fragment view and released in onDestroyView.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BorrowRankFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {

	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aq4 = null;
	protected PQuery aqL = null;
	protected PQuery aqL1 = null;
	private View myview = null;
	private MyActivity act = null;
	private ApiHelper apihelper = null;
	private BooksAdapter bestAdapter = null;
	private BookRankAdapter rankAdapter = null;
	/**
	 * Both lists are filled by refreshView from one ranking: indices 0 to 2 go to gridList and the
	 * rest to listList. They are cleared and reused on every refresh.
	 */
	private List<Book> gridList = null;
	private List<Book> listList = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_borrowrank,
				container, false);

		// The host must be a MyActivity; any other activity makes this cast throw.
		act = (MyActivity) getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aq4 = new PQuery(act, view);
		aqL = new PQuery(act, view);
		aqL1 = new PQuery(act, view);

		// The progress bar is looked up in the host activity, not in this fragment's layout.
		apihelper = new ApiHelper(this, act,act.findViewById(R.id.progressbar));

		myview = view;
		gridList = new ArrayList<Book>();
		listList = new ArrayList<Book>();
		initView();
		return view;
	}

	private void initView() {

		TextView newBook = (TextView) myview.findViewById(R.id.new_book);
		TextView borrowRank = (TextView) myview.findViewById(R.id.borrow_rank);
		TextView like = (TextView) myview.findViewById(R.id.guess_you_like);
		View tabLinear = myview.findViewById(R.id.tab_linear);
		
		newBook.setClickable(true);
		newBook.setOnClickListener(this);
		like.setClickable(true);
		like.setOnClickListener(this);
		
		// This tab's own label is marked with a fixed colour and left unclickable. Only the other
		// two labels get the click listener.
		borrowRank.setTextColor(0xFF009C70);
		tabLinear.setVisibility(View.VISIBLE);
		initList();

		List<Book> bestbooks = AppUtility.getBestBooks().getItems();
		// The server is asked only when the cached ranking is null or empty; otherwise the cached
		// books are shown without a request.
		if (bestbooks == null || (bestbooks != null && bestbooks.isEmpty())) {
			try {
				apihelper.startObtainBestbook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			refreshView();
		}

	}

	/**
	 * Releases all five helpers before the view goes away, so none of them keeps a reference to
	 * the destroyed views.
	 */
	@Override
	public void onDestroyView() {
		aq.dismiss();
		aq2.dismiss();
		aq4.dismiss();
		aqL.dismiss();
		aqL1.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}
	/**
	 * The list's taps go to itemClicked and the grid's to gridItemClicked, both named as strings,
	 * so those method names must stay as they are.
	 */
	void initList() {

		bestAdapter = new BooksAdapter();
		bestAdapter.clear();
		aqL.id(R.id.book_list);
		aqL.adapter(bestAdapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

		rankAdapter = new BookRankAdapter();
		rankAdapter.clear();
		aqL1.id(R.id.gridbook);
		aqL1.adapter(rankAdapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "gridItemClicked");
	}

	/**
	 * Renders the list part of the ranking, meaning the fourth book onward, with a cover, title,
	 * author and publisher.
	 */
	private class BooksAdapter extends PageAdapter<Book> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {

			Book bk = getItem(position);
			if (bk == null) {
				return getEmptyView(parent);
			} else {
				Log.i("------------QQQQQQQQQQQQQQ---------------", "row["+ position + "]"+bk.getTitle());
				if (convertView == null) {
					convertView = aqL.inflate(convertView,
							R.layout.item_n_borrow_rank, parent);
				}

				PQuery aq3 = aq2.recycle(convertView);

				String sImage = bk.getBookjpgs();
				// Only a path starting with "/" is turned into a remote image URL. A null, empty
				// or other value shows the no_img placeholder.
				if (sImage != null && !sImage.equals("")
						&& sImage.startsWith("/")) {
					String imgUrl = String.format("%s/pics/htdocs/%s",
							"https://library.example", sImage);
					aq3.id(R.id.img).progress(R.id.progress)
							.image(imgUrl, false, false);
				} else {
					aq3.id(R.id.img).progress(R.id.progress)
							.image(R.drawable.no_img);
				}
				aq3.id(R.id.book_title).text(bk.getTitle());
				aq3.id(R.id.book_author).text(bk.getAuthor());
				aq3.id(R.id.book_publish).text(bk.getPublisher());

			}
			return convertView;
		}
	}

	public void scrolledBottom(AbsListView view, int mode) {
	}

	/**
	 * Positions index bestAdapter, which holds only the books after the top three. A null item is
	 * ignored.
	 */
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		Book bk = bestAdapter.getItem(pos);
		if (bk != null) {
			MainActivity.mainact.onBookDetail(bk);
		}
	}

	public void gridItemClicked(AdapterView<?> parent, View view, int pos,
			long id) {
		Book bk = rankAdapter.getItem(pos);
		if (bk != null) {
			MainActivity.mainact.onBookDetail(bk);
		}
	}

	private class BookRankAdapter extends PageAdapter<Book> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {

			Book bk = getItem(position);
			if (bk == null) {
				return getEmptyView(parent);
			} else {
				Log.i("------------ZZZZZZZZZZZZZZZZZ---------------",
						"row[" + position + "]" + bk.getTitle());
				if (convertView == null) {
					convertView = aqL1.inflate(convertView,
							R.layout.item_new_grid_book_rank, parent);
				}
				PQuery aq3 = aq4.recycle(convertView);

				String sImage = bk.getBookjpgs();
				if (sImage != null && !sImage.equals("")
						&& sImage.startsWith("/")) {
					String imgUrl = String.format("%s/pics/htdocs/%s",
							"https://library.example", sImage);
					aq3.id(R.id.img).progress(R.id.progress)
							.image(imgUrl, false, false);
				} else {
					aq3.id(R.id.img).progress(R.id.progress)
							.image(R.drawable.no_img);
				}
				// The rank number is position + 1, and the grid holds only the first three books,
				// so it shows 1 to 3. Position 0 shows "1".
				String num = position+1+"";
				aq3.id(R.id.txt_rank).text(num);
				aq3.id(R.id.book_title).text(bk.getTitle());

			}
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		// Each of the two other tab labels switches MainActivity to its tab. Any other view id
		// does nothing.
		if(view.getId() == R.id.new_book){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_NEWBOOK);
		}else if(view.getId() == R.id.guess_you_like){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_LIKE);
		}
		
	}

	@Override
	public void onApiReturn(int handle, int success, String string) {

		// Any successful callback refreshes, whatever its handle. refreshView itself skips an
		// empty ranking.
		if (success == 1) {
			refreshView();
		}
	}

	public void refreshView() {
		List<Book> bestbooks = AppUtility.getBestBooks().getItems();
		if (bestbooks != null && !bestbooks.isEmpty()) {

			gridList.clear();
			listList.clear();
			for (int i = 0; i < bestbooks.size(); i++) {
				// i <= 2 sends indices 0, 1 and 2 to the grid. Ten books give 3 in the grid and 7
				// in the list, and two books give a grid of 2 and an empty list.
				if (i <= 2) {
					gridList.add(bestbooks.get(i));
				} else {
					listList.add(bestbooks.get(i));
				}
			}

			// Each adapter is cleared before it is refilled, so repeated refreshes don't duplicate
			// books.
			rankAdapter.clear();
			aqL1.adapter(rankAdapter);
			rankAdapter.add(gridList, "next");

			bestAdapter.clear();
			aqL.adapter(bestAdapter);
			bestAdapter.add(listList, "next");
		}
	}

}
