/*
 * Home "new books" tab, which shows recommended books as a grid and offers tab links and a pre-pay
 * button. onCreateView creates the PQuery helpers and an ApiHelper, then initView wires listeners
 * and builds the grid. The grid fills from AppUtility.getRecommend() when it already has items,
 * and otherwise a new-book fetch is started. onApiReturn serves both that fetch and the
 * pay-for-you qualification query, refreshing the grid after any success. Tapping a book opens its
 * detail view through MainActivity.mainact.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class IndexFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback {

	protected PQuery aq = null;	
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myview  = null;
	private ImageView btnPrePayBook = null;
	private MyActivity act = null;
	private ApiHelper apihelper = null;	
	private BooksAdapter recAdapter = null;
	
	/**
	 * Request code saved by tryLogin just before it starts the login call.
	 */
	int postAction = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_index, container, false);
		// The host must be a MyActivity, or this cast throws ClassCastException.
		act = (MyActivity)getActivity();		
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);
		apihelper = new ApiHelper(this,act, act.findViewById(R.id.progressbar));	
		myview = view;
		initView();
		return view;
	}
	private void initView(){
		btnPrePayBook = (ImageView) myview.findViewById(R.id.btn_pre_pay_book);
		TextView newBook = (TextView) myview.findViewById(R.id.new_book);
		TextView borrowRank = (TextView) myview.findViewById(R.id.borrow_rank);
		TextView like = (TextView) myview.findViewById(R.id.guess_you_like);
		View tabLinear = myview.findViewById(R.id.tab_linear);
		borrowRank.setClickable(true);
		borrowRank.setOnClickListener(this);;
		like.setClickable(true);
		like.setOnClickListener(this);
		btnPrePayBook.setOnClickListener(this);
		newBook.setTextColor(0xff009c70);
		tabLinear.setVisibility(View.VISIBLE);
		initList();
		// getRecommend() must not return null here; getItems() may, and a null or empty list
		// starts the network fetch.
		List<Book> recbooks = AppUtility.getRecommend().getItems();
		if(recbooks != null && !recbooks.isEmpty()){
			refreshView();
		}else{
			try {
				apihelper.startObtainNewbook();
			} catch (JSONException e) {
				// A JSON error while building the fetch is only printed, leaving the grid empty.
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onDestroyView(){
		aq.dismiss();
		aq2.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("QueryFragment", "onDestroyView");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		AQUtility.debug("QueryFragment", "onDestroy");
	}
	
	void initList(){
		recAdapter = new BooksAdapter();
		// Clears the new adapter before binding it to the gridbook view.
		recAdapter.clear();
		aqL.id(R.id.gridbook);
		// Handlers are bound by method name strings, so the two public methods below must keep
		// these names.
		aqL.adapter(recAdapter).scrolledBottom(this,"scrolledBottom").itemClicked(this,"itemClicked");
	}	
	
    public void scrolledBottom(AbsListView view, int scrollState) {
    	
    }
	 
    public void itemClicked(AdapterView<?> parent, View view, int pos, long id){
    	// The adapter may return null for a position, so the detail screen opens only for a real
    	// book.
    	Book bk = recAdapter.getItem(pos);	        
         if (bk != null) {
        	MainActivity.mainact.onBookDetail(bk);
         }
    }
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_book){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME);
		}else if(v.getId() == R.id.guess_you_like){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_LIKE);
		}else if(v.getId() == R.id.borrow_rank){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_BOOKRANK);
		}else if(v.getId() == R.id.more){
			MainActivity.mainact.doSwitch(MainActivity.INDEX_HOME_NEWBOOK);
		}else if(v.getId() == R.id.btn_pre_pay_book){
			// A signed-in user first gets a qualification query, answered in onApiReturn; without
			// a user, MainActivity handles the pay-for-you flow itself.
			if(AppUtility.user != null){
				try {
					apihelper.queryPay4UQualification();
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}else{
				MainActivity.mainact.onPay4U();
			}
					
		}		
	}
	
	/**
	 * When checkMyAccount accepts the stored account, logs in with its saved name and password and
	 * remembers code. Otherwise it falls back to the login screen with the same code.
	 */
	private void tryLogin(int code){
		if(AppUtility.checkMyAccount()){
			try {
				this.postAction = code;	
				apihelper.startLoginApi(AppUtility.getAccountName(), AppUtility.getAccountPwd());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
		}else{
			onLogin(code);
		}
	}
	private void onLogin(int code){
		// The code goes both into the extra and into the request code;
		// LoginActivity.finishActivity copies the extra back into its result intent.
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("request.code", code);
		startActivityForResult(intent, code);
	}
	
	@Override
	public void onApiReturn(int handle, int success, String message) {
		// 160: pay-for-you qualification query
		if(handle == ApiHelper.HANDLE_PAY4U_READER_QUALIFICATION){						
			// On success the pre-pay screen opens; any other value shows the server's message in
			// an alert.
			if(success == 1){
				Intent intent = new Intent(getActivity(), PrePayBookMainActivity.class);
	  			startActivity(intent);
			}else{
				new AlertDialog.Builder(getActivity())
				.setTitle("你选书我买单").setMessage(message)
		                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    }       
		                 } )
		                 .show();
			}			
		}
		
		// This check runs for every handle, so a successful qualification query also refreshes the
		// grid.
		if(success == 1){
			refreshView();
		}
	}
	
	public void refreshView(){
		List<Book> recbooks = AppUtility.getRecommend().getItems();
		// With no items, the grid keeps whatever rows it already shows.
		if(recbooks != null && !recbooks.isEmpty()){				
			recAdapter.clear();
			aqL.adapter(recAdapter);
			recAdapter.add(recbooks, "next");
			// The adapter and both handlers are bound again after the new rows are added.
			aqL.adapter(recAdapter).scrolledBottom(this,"scrolledBottom").itemClicked(this,"itemClicked");
		}
	}
	
	private class BooksAdapter extends PageAdapter<Book>{
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
	        Book bk = getItem(position);
	        if (bk == null) {
	            return getEmptyView(parent);
	        }
	        // Logs each rendered row's position and title.
	        Log.i("------------AAAAAAAAAAAAAA---------------","row["+position+"]"+bk.getTitle());
	            
	            if (convertView == null) {
		            convertView = aqL.inflate(convertView, R.layout.item_n_grid_book, parent);
		        }	 
	            PQuery aq3 = aq2.recycle(convertView);
	            String sImage = bk.getBookjpgs();
	            // Only paths starting with "/" are loaded from the server; for "/c/1.jpg", the
	            // format yields the base followed by "/pics/htdocs//c/1.jpg". Any other value
	            // shows the no_img placeholder.
	            if(sImage != null && !sImage.equals("") && sImage.startsWith("/")){
	            	String imgUrl = String.format("%s/pics/htdocs/%s", "https://library.example",sImage);
	                aq3.id(R.id.img).progress(R.id.progress).image(imgUrl, false, false);
	            }else{
	            	aq3.id(R.id.img).progress(R.id.progress).image(R.drawable.no_img);
	            }
	            aq3.id(R.id.book_title).text(bk.getTitle());
		     
			return convertView;
		}		
	}
}
