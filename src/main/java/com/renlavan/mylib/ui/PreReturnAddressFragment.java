/*
 * Fragment that shows return-point addresses (PreAddress rows) in a paged list. onCreateView
 * inflates the layout and wraps it in several PQuery helpers. It also builds an ApiHelper bound to
 * the host activity's progress bar and then calls initView. initView binds BooksAdapter to the
 * list and either asks ApiHelper to fetch best books or calls refreshView directly. Successful API
 * callbacks lead to refreshView.
 */
package com.renlavan.mylib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.data.PreAddress;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PreReturnAddressFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback{
	/* common use */
	protected PQuery aq = null; 						/* View */
	protected PQuery aq2 = null; 						/* List item */
	protected PQuery aq4 = null; 						/* View */
	protected PQuery aqL = null; 						/* List View */
	protected PQuery aqL1 = null;
	private View myview = null; 						/* view generated */
	private MyActivity act = null;
	private ApiHelper apihelper=null;
	
	private BooksAdapter bestAdapter = null;
	private List<Book> listList = null;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_pre_return_address,
				container, false);
		// The host activity must be a MyActivity; any other host throws ClassCastException here.
		act = (MyActivity) getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aq4 = new PQuery(act, view);
		aqL = new PQuery(act, view);
		aqL1 = new PQuery(act, view);
		// The progress bar is looked up in the activity's layout, not in the fragment's inflated
		// view.
		apihelper = new ApiHelper(this, act, act.findViewById(R.id.progressbar));
		myview =view;
		
		
		listList= new ArrayList<Book>();
		
		// Runs after the query helpers and apihelper exist, since initView uses both.
		initView();
		
		return view;
	}
	
	private void initView(){
		this.initList();
		// A null or empty shared list triggers a fetch, and refreshView then runs from
		// onApiReturn. Otherwise the view is refreshed at once.
		List<Book> bestbooks=AppUtility.getBestBooks().getItems();
		if (null == bestbooks || bestbooks.isEmpty())
		{
			try {
				apihelper.startObtainBestbook();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
			refreshView();
	}
	
	
	@Override
	public void onDestroyView(){
		// Each helper is dismissed before the view is torn down by super.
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

	
	void initList(){
		bestAdapter=new BooksAdapter();
		bestAdapter.clear();
		aqL.id(R.id.pre_return_address_list);
		// The handlers are passed by method name, so renaming scrolledBottom or itemClicked, or
		// changing their public signatures, breaks the binding.
		aqL.adapter(bestAdapter).scrolledBottom(this, "scrolledBottom").itemClicked(this, "itemClicked");
	}
	

	public void scrolledBottom(AbsListView view, int scrollState){
	}


	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}	
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Any handle that reports success triggers a refresh; a failure does nothing.
		if (success == 1)refreshView();
		
	}
	
	public void refreshView()
	{
		
	}
	
	public void setScanResult(String barcode)
	{
		// Shows the scanned barcode text as a long toast.
		Toast.makeText(getActivity(), barcode, Toast.LENGTH_LONG).show();
	}
	
	
	private class BooksAdapter extends PageAdapter<PreAddress> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			PreAddress pre = getItem(position);

			View result;
			// A null item gets PageAdapter's empty view instead of an address row.
			if (pre == null) {
				result = getEmptyView(parent);
			} else {
				// A row view is inflated only when there is none to reuse.
				if(convertView==null){
					convertView = aqL.inflate(convertView, R.layout.item_preaddress, parent);
				}
				// Rebinds the query to this row so the id lookups below search within it.
				PQuery aq3 = aq2.recycle(convertView);
				aq3.id(R.id.title).text(pre.getPreName());
				aq3.id(R.id.itemaddress).text(pre.getPreAddress());
				aq3.id(R.id.info).text(pre.getPreContactInfo());
				
				result = convertView;
			}
			return result;
		}
	}

}
