/*
 * Guess-you-like tab, which shows recommended books as a list with cover, title, author and
 * publisher. onCreateView builds three PQuery helpers, and initView wires the new-book and
 * borrow-rank tabs and highlights this tab. It then fills the list at once from AppUtility's
 * recommendation cache. onApiReturn refreshes the list whenever it is called with success. Tapping
 * a book opens its detail view through MainActivity.mainact.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guess-you-like tab. It reuses the recommendation list from AppUtility. initView starts no
 * request; it shows the books already loaded through refreshView.
 */
public class InterestBookFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback {

	protected PQuery aq = null;	
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myView = null;
	private MyActivity act = null;
	private ApiHelper apihelper = null;
	private BooksAdapter recAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_interest, container, false);
		// The host must be a MyActivity, or this cast throws ClassCastException.
		act = (MyActivity)getActivity();
		aq = new PQuery(act, rootView);
		aq2 = new PQuery(act, rootView);
		aqL = new PQuery(act, rootView);
		myView = rootView;
		initView();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_book){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_NEWBOOK);
		}else if(v.getId() == R.id.guess_you_like){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_LIKE);
		}else if(v.getId() == R.id.borrow_rank){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_BOOKRANK);
		}		
	}
	
	private void initView(){
		TextView newBook = (TextView) myView.findViewById(R.id.new_book);
		TextView borrowRank = (TextView) myView.findViewById(R.id.borrow_rank);
		TextView like = (TextView) myView.findViewById(R.id.guess_you_like);
		View tabLinear = myView.findViewById(R.id.tab_linear);
		// Only the other two tabs get listeners; this tab is marked current by its colour instead.
		newBook.setClickable(true);
		newBook.setOnClickListener(this);
		borrowRank.setClickable(true);
		borrowRank.setOnClickListener(this);
		like.setTextColor(0xff009c70);
		tabLinear.setVisibility(View.VISIBLE);
		// initList must run before refreshView, because refreshView uses the adapter it creates.
		initList();				
		refreshView();
	}
		
	public void refreshView(){
		List<Book> recbooks = AppUtility.getRecommend().getItems();
		// A null or empty recommendation list leaves the list untouched.
		if(recbooks != null && !recbooks.isEmpty()){				
			// Clearing before adding keeps repeated refreshes from duplicating rows.
			recAdapter.clear();
			aqL.adapter(recAdapter);
			recAdapter.add(recbooks, "next");
			// Re-binds the adapter and the name-bound handlers after loading.
			aqL.adapter(recAdapter).scrolledBottom(this,"scrolledBottom").itemClicked(this,"itemClicked");
		}
	}
	
	public void itemClicked(AdapterView<?> parent, View view, int pos, long id){
		// A null item at the tapped position is ignored.
		Book bk = recAdapter.getItem(pos);
		if (bk != null) {
			MainActivity.mainact.onBookDetail(bk);
		}
	}

	private void initList(){
		recAdapter = new BooksAdapter();		
		recAdapter.clear();
		aqL.id(R.id.book_list);
		// Handlers are bound by method name strings, so itemClicked must keep its name.
		aqL.adapter(recAdapter).scrolledBottom(this,"scrolledBottom").itemClicked(this,"itemClicked");
	}
		
    @SuppressWarnings("unused")
	private List<Map<String, Object>> getMapData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
         
        for (int i = 0; i < 10; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", "");            
            map.put("book_title", "大国与将军");
            map.put("book_author", "张三"+i);
            map.put("book_publish", "2014-04-12");
            list.add(map);
        }
         
        return list;
    }

	@Override
	public void onApiReturn(int handle, int success, String string) {
		if(success == 1){
			refreshView();
		}
	}
	
	/**
	 * Renders map-based rows and fills the fields only when a new row view is inflated.
	 */
	private class TestAdapter extends PageAdapter<Map<String,Object>> {

	@Override
	public View render(int position, View convertView, ViewGroup parent) {			
		Map<String, Object> mp = getItem(position);

        if (mp == null) {
            return getEmptyView(parent);
        }
       
        if (convertView == null) {
	            // Creates the row from item_n_interest_book, the same row layout BooksAdapter
	            // uses.
	            convertView = aqL.inflate(convertView, R.layout.item_n_interest_book, parent);	            
	            PQuery aq3 = aq2.recycle(convertView);
		        aq3.id(R.id.img).background((Integer)mp.get("img"));
		        aq3.id(R.id.book_title).text((String)mp.get("book_title"));
		        aq3.id(R.id.book_author).text((String)mp.get("book_author"));
		        aq3.id(R.id.book_publish).text((String)mp.get("book_publish"));
	    }	     	     
		return convertView;
	}		
}
	private class BooksAdapter extends PageAdapter<Book>{
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
	        Book bk = getItem(position);
	        if (bk == null) {
	            return getEmptyView(parent);
	        }
	        if (convertView == null) {
	            convertView = aqL.inflate(convertView, R.layout.item_n_interest_book, parent);
	        }	            
            PQuery aq3 = aq2.recycle(convertView);
            String sImage = bk.getBookjpgs();
            // Any non-empty path is loaded, so "c/1.jpg" becomes the base followed by
            // "/pics/htdocs/c/1.jpg". A null or empty path shows the no_img placeholder.
            if(sImage != null && !sImage.equals("")){
            	String imgUrl = String.format("%s/pics/htdocs/%s", "https://library.example",sImage);
                aq3.id(R.id.img).progress(R.id.progress).image(imgUrl, false, false);
            }else{
            	aq3.id(R.id.img).progress(R.id.progress).image(R.drawable.no_img);
            }
            aq3.id(R.id.book_title).text(bk.getTitle());
            // Author and publisher fill the extra row fields that the index grid does not show.
            aq3.id(R.id.book_author).text(bk.getAuthor());
            aq3.id(R.id.book_publish).text(bk.getPublisher());	            
		     
			return convertView;
		}		
	}	
}
