/*
 * Lists replies to the user's feedback in a pull-to-refresh list, loading them a page at a time
 * through ApiHelper. onActivityCreated must call findViewId, initData and setListener in that
 * order, because each one uses views or the adapter set by the one before. initData sends the
 * first request, and replies come back through onApiReturn. On success, updateUI reads the page
 * from AppUtility and appends it to tempList. Pulling down restarts from page 1, pulling up asks
 * for the next page, and currentPage is shared by both paths and by the failure handler.
 */
package com.renlavan.mylib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.R;
import com.renlavan.mylib.data.FeedbackReply;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.FormatUtility;

import java.util.ArrayList;
import java.util.List;

public class SeeFeedbackFragment extends Fragment implements ApiHelper.OnApiCallback{
	private ProgressBar progress;
	private PullToRefreshListView listFeedback;
	private FeedbackReplyAdapter adapter;
	private String errorResult;
	private String resultMsg;
	private View rootView;
	/**
	 * This is the 1-based number of the last page requested. pageSize is both the request size and
	 * the test for whether another page may exist.
	 */
	private int currentPage=1;
	private int pageSize = 10;
	ApiHelper apihelper = null;
	/**
	 * Holds all loaded replies in order. The adapter is handed this same list, so clearing or
	 * appending here changes what it shows once it is notified.
	 */
	private List<FeedbackReply> tempList = new ArrayList<FeedbackReply>();
	private static final int MESSAGE_SUCCESS = 1;
	private static final int MESSAGE_FAILED = 2;
	private ListView listViewFeedback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_see_feedback,
				container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewId();
		initData();
		setListener();
	}


	public void findViewId(){
		listFeedback = (PullToRefreshListView)rootView.findViewById(R.id.list_feedback);
		progress = (ProgressBar)rootView.findViewById(R.id.progressbar);
	}
	
	
	public void setListener(){
		
		listFeedback.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Emptying tempList and notifying clears the screen at once. Pull-up is switched
				// off until a full page arrives again.
				tempList.clear();
				adapter.notifyDataSetChanged();
				listFeedback.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				currentPage = 1;
				requestFeedbackList(currentPage, pageSize);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage ++;
				requestFeedbackList(currentPage, pageSize);
			}
		});
		 
		listViewFeedback.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				
				
			}
		});
		
	}
	
	public void initData(){
		
		apihelper = new ApiHelper(this, getActivity(), progress);
		// The inner ListView carries the adapter and item clicks, while the wrapper handles the
		// pull gestures. Starting in PULL_FROM_START keeps pull-up off until the first page turns
		// out to be full.
		listViewFeedback = listFeedback.getRefreshableView();
		listFeedback.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new FeedbackReplyAdapter(getActivity());
		listViewFeedback.setAdapter(adapter);
		requestFeedbackList(currentPage, pageSize);
	}
	
	public void requestFeedbackList(int currentPage,int pageSize){
		// Any exception thrown by seeFeedback is caught and dropped here.
		try {
			apihelper.seeFeedback(currentPage, pageSize);
		} catch (Exception e) {
		}
	}
	
	public class FeedbackReplyAdapter extends BaseAdapter {
		private Context mContext;
		private List<FeedbackReply> feedbackDtlLst = new ArrayList<FeedbackReply>();
		private LayoutInflater inflater;
		
		public FeedbackReplyAdapter(Context context){
			mContext = context;
			inflater = LayoutInflater.from(context);
		}
		
		public void setData(List<FeedbackReply> dataList){
			feedbackDtlLst = dataList;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so setData(null) shows no rows instead of failing here.
			return feedbackDtlLst==null ? 0 : feedbackDtlLst.size();
		}

		@Override
		public Object getItem(int position) {
			return feedbackDtlLst==null ? null : feedbackDtlLst.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row has its three text views looked up once and stored in its tag, and a
			// recycled row reads them back from the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_see_feedback_item, parent,false);
				holder = new ViewHolder();
				holder.itemsTitle = (TextView) convertView.findViewById(R.id.text_feedback_title);
				holder.itemDetails = (TextView) convertView.findViewById(R.id.text_feedback_details);
				holder.itemTime = (TextView) convertView.findViewById(R.id.text_feedback_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder. itemsTitle.setText(feedbackDtlLst.get(position).getQuestiondesc());
			holder.itemDetails.setText(feedbackDtlLst.get(position).getReply());
			// A creation time of 0 shows as blank. Any other value is formatted as date plus
			// 24-hour time.
			if(feedbackDtlLst.get(position).getCreattime()!=0){
				holder.itemTime.setText(FormatUtility.dateFormat(feedbackDtlLst.get(position).getCreattime(), "yyyy-MM-dd HH:mm:ss"));
			} else {
				holder.itemTime.setText("");
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView itemsTitle;
			TextView itemDetails;
			TextView itemTime;
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String message) {
		// Only the feedback-list handle is acted on, and success value 1 means the page is ready
		// in AppUtility.
		if(ApiHelper.HANDLE_SEE_FEEDBACK == handle){
			if(success == 1){
				updateUI();
			} else {
				listFeedback.onRefreshComplete();
				// A failed pull-up gives its page back, so the next pull-up asks for it again.
				if (currentPage > 1)
					currentPage--;
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	private void updateUI(){
		// The refresh indicator stops first. A full page, for example 10 items with pageSize 10,
		// enables both directions so pull-up can load page currentPage+1. A page of 7 items is the
		// last one, so only pull-down stays on. A null result leaves both the list and the mode
		// unchanged.
		listFeedback.onRefreshComplete();
		List<FeedbackReply> temp = AppUtility.getFeedbackReplys().getItems();
		if(temp!=null){
			if(pageSize == temp.size()){
				listFeedback.setMode(PullToRefreshBase.Mode.BOTH);
			}else{
				listFeedback.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
			tempList.addAll(temp);
			adapter.setData(tempList);
			adapter.notifyDataSetChanged();
		}
	}
}
