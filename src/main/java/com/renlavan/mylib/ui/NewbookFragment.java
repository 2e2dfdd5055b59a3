/*
 * Shows the "new book" tab of the home page as a list of Book rows drawn from
 * AppUtility.getRecommend(). The cached list is used when it is checked and the network has not
 * just reconnected. Otherwise startObtainNewbook is requested through ApiHelper, and a successful
 * return calls refreshView to reload the adapter. Tapping a row opens that book's detail, and
 * tapping the rank or like tab switches MainActivity to that page.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.MyBooks;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class NewbookFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {

	protected PQuery aq = null;
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview = null;
	private MyActivity act = null;
	private ApiHelper apihelper = null;
	private BooksAdapter recAdapter = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_newbook, container,
				false);

		act = (MyActivity) getActivity();

		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);

		// The progress bar comes from the host activity's layout, not this fragment's view, so the
		// activity must contain R.id.progressbar.
		apihelper = new ApiHelper(this, act,
				act.findViewById(R.id.progressbar));

		myview = view;

		initView();

		return view;
	}

	private void initView() {
		TextView newBook = (TextView) myview.findViewById(R.id.new_book);
		TextView borrowRank = (TextView) myview.findViewById(R.id.borrow_rank);
		TextView like = (TextView) myview.findViewById(R.id.guess_you_like);
		View tabLinear = myview.findViewById(R.id.tab_linear);
		
		//event handlers		
		borrowRank.setClickable(true);
		// Only the rank and like tabs get this listener; the new-book tab is the current one and
		// is only recolored.
		borrowRank.setOnClickListener(this);
		like.setClickable(true);
		like.setOnClickListener(this);
		
		// The current tab gets a highlight color, and the tab row is made visible.
		newBook.setTextColor(0xFF009C70);
		tabLinear.setVisibility(View.VISIBLE);

		// The adapter must exist before either branch below, since refreshView fills recAdapter.
		initList();

		// use cached recommendations unless the network has just reconnected
		MyBooks mybooks = AppUtility.getRecommend();
		if (mybooks != null && mybooks.isChecked()&& !MainActivity.mainact.isNetWorkReconnect()) {
			refreshView();
		} else {
			try {
				apihelper.startObtainNewbook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
 
	@Override
	public void onDestroyView() {
		// All three query helpers are dismissed before the base teardown.
		aq.dismiss();
		aq2.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}
 
	// /////////////////////////////////////////////////////////////////////
	// List
	// /////////////////////////////////////////////////////////////////////

	void initList() {
		recAdapter = new BooksAdapter();
		// The adapter is cleared right after construction, so the list starts empty until
		// refreshView adds books.
		recAdapter.clear();

		aqL.id(R.id.book_list);
		aqL.adapter(recAdapter).scrolledBottom(this, "scrolledBottom")
				.itemClicked(this, "itemClicked");

	}

	public void scrolledBottom(AbsListView view, int scrollState) {

	}

		
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		Book bk = recAdapter.getItem(pos);
		// A null item is ignored, so taps on an empty or placeholder row do nothing.
		if (bk != null) {
			MainActivity.mainact.onBookDetail(bk);
		}
	};

	////////////////////////////////////////////////////////////////////////////////////
	// ADAPTER
	////////////////////////////////////////////////////////////////////////////////////
	private class BooksAdapter extends PageAdapter<Book> {

		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Book bk = getItem(position);
			if (bk == null) {
				return getEmptyView(parent);
			} else {
				if (convertView == null)
					convertView = aqL.inflate(convertView,
							R.layout.item_n_newbook, parent);

				PQuery aq3 = aq2.recycle(convertView);

				String sImage = bk.getBookjpgs();
				// A cover image is fetched only when the path is non-empty and starts with "/".
				// The path is then joined under the fixed host's pics/htdocs directory; any other
				// path shows the no_img placeholder.
				if (sImage != null && !sImage.equals("")&& sImage.startsWith("/")) {
					String imgUrl = String.format("%s/pics/htdocs/%s", "https://bookimg.example", sImage);
					aq3.id(R.id.img).progress(R.id.progress)
							.image(imgUrl, false, false);
				} else {
					aq3.id(R.id.img).progress(R.id.progress)
							.image(R.drawable.no_img);
				}

				aq3.id(R.id.book_title).text(bk.getTitle());
				aq3.id(R.id.book_author).text(bk.getAuthor());
				aq3.id(R.id.book_publish).text(bk.getPublisher());
				
				return convertView;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_book) {
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_NEWBOOK);
		} else if (v.getId() == R.id.guess_you_like) {
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_LIKE);
		} else if (v.getId() == R.id.borrow_rank) {
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_BOOKRANK);
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// Any successful handle triggers a reload from the cache, and any failure shows the
		// returned message as a toast.
		if (success == 1) {
			refreshView();
		} else {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public void refreshView() {
		List<Book> recbooks = AppUtility.getRecommend().getItems();
		// A null or empty list leaves the rows already shown in place.
		if (recbooks != null && !recbooks.isEmpty()) {
			// The adapter is cleared and rebound before the new books are added, and then the
			// scroll and click handlers are bound by name again.
			recAdapter.clear();
			aqL.adapter(recAdapter);
			recAdapter.add(recbooks, "next");
			aqL.adapter(recAdapter).scrolledBottom(this, "scrolledBottom")
					.itemClicked(this, "itemClicked");
		}
	}
}
