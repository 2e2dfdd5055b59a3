/*
 * Shows a list of hot search words under the search tabs and starts a title keyword query when a
 * word is tapped. onCreateView builds three PQuery helpers over the same root view, plus an
 * ApiHelper that reports back through onApiReturn. initView then wires the tab listeners and the
 * list. Words come from AppUtility's cached hot-word list, and only a null or empty cache triggers
 * a fetch. A successful fetch refills the adapter, and a failed one shows an alert.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

public class HotSearchFragment extends Fragment implements View.OnClickListener, ApiHelper.OnApiCallback {

	protected PQuery aq = null;	
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private View myView = null;
	private MyActivity act = null;
	private HotwordAdapter adapter = null;	
	private ApiHelper apihelper = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_new_search, container, false);
		// The host must be a MainActivity; any other activity makes this cast throw
		// ClassCastException.
		act = (MainActivity)getActivity();		
		aq = new PQuery(act, rootView);
		aq2 = new PQuery(act, rootView);
		aqL = new PQuery(act, rootView);
		myView = rootView;
		// The progress bar is looked up in the activity's layout, not in this fragment's view.
		apihelper = new ApiHelper(this,act, act.findViewById(R.id.progressbar));	
		initView();
		return rootView;
	}
	private void initView(){
		
		TextView hotSearch = (TextView) myView.findViewById(R.id.search_hot);
		View tabLinear = myView.findViewById(R.id.tab_linear);
		TextView searchHistory = (TextView) myView.findViewById(R.id.search_history);
		searchHistory.setClickable(true);
		searchHistory.setOnClickListener(this);
		TextView adSearch = (TextView) myView.findViewById(R.id.advanced_search);
		adSearch.setClickable(true);
		adSearch.setOnClickListener(this);
		hotSearch.setTextColor(0xff009c70);
		tabLinear.setVisibility(View.VISIBLE);		
		// initList must run first, because refreshView and the fetch callback both use the adapter
		// it creates.
		initList();	
		//搜索热词	
		List<String> ls = AppUtility.getHotwords();
		// A cached, non-empty word list is shown at once with no network call.
		if(ls != null && ls.size() > 0){
			refreshView();
		}else{
			try {
				apihelper.obtainHotWords();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	void initList(){
		adapter = new HotwordAdapter();		
		aqL.id(R.id.search_word_list);
		// The scroll and click handlers are bound by method name strings, so renaming
		// scrolledBottom or itemClicked silently drops the binding.
		aqL.adapter(adapter).scrolledBottom(this,"scrolledBottom").itemClicked(this,"itemClicked");
	}	
	
	void refreshView(){
		// Clearing first keeps repeated successful callbacks from appending the same words twice.
		adapter.clear();		
		adapter.add(AppUtility.getHotwords(), "next");
	}
	
	/**
	 * Empty body, so reaching the bottom of the list loads nothing more.
	 */
	public void scrolledBottom(AbsListView view, int scrollState) {		
    }
	 
    public void itemClicked(AdapterView<?> parent, View view, int pos, long id){
    	if(pos >= 0){
    		String keyword = adapter.getItem(pos);	   
    		// Each tapped word is searched against the title field.
    		MainActivity.mainact.launchKeywordQuery(keyword,"title");
    	}
    }

	
	@Override
	public void onDestroyView(){
		// Helpers are dismissed before the superclass tears the view down.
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
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advanced_search:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_ADVANCE_QUERY);
			break;
		case R.id.search_hot:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_SEARCH_HOTWORDS);
			break;
		case R.id.search_history:
			MainActivity.mainact.doSwitch(MainActivity.INDEX_SEARCH_HISTORY);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onApiReturn(int handle, int success, String itemid) {
		// handle is not checked, so any successful callback refreshes the list; every other
		// success value shows the alert.
		if(success == 1){
			refreshView();
		}else{
			new AlertDialog.Builder(act)
			.setTitle("热门搜索").setMessage("取得热门搜索失败，错误消息：。")
	                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }       
	                 } )
	                 .show();
		}
	}
	
	
	/**
	 * Renders one hot word per row and inflates a new row only when no convertView is offered for
	 * reuse.
	 */
	private class HotwordAdapter extends PageAdapter<String>{
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			String word = getItem(position);

	        if (word == null) {
	            // A null item gets the adapter's empty view instead of a word row.
	            return getEmptyView(parent);
	        }	        
	        if (convertView == null) {
	            convertView = aqL.inflate(convertView, R.layout.item_n_hot_search, parent);
	        }	
	        
	        // aq2 is re-pointed at this row, so the text lookup finds the row's own search_word
	        // view.
	        PQuery aq3 = aq2.recycle(convertView);
	        aq3.id(R.id.search_word).text(word);
	        
			return convertView;
		}	
	}
}
