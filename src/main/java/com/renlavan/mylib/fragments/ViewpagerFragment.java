/*
 * Shows a horizontally scrolling one-row grid filled from a fixed list of map entries, and can
 * fetch recommendation data with a JSON POST request. onCreateView inflates the layout, binds
 * three query helpers to it and keeps the view. onActivityCreated then calls init, which leads to
 * initTestData, so the view and helpers must exist before the grid is built. A click on the
 * refresh view calls forcerefresh, which sends the request only when the shared recommendation
 * object from AppUtility is null or not checked. jsonCallback fills that shared object from the
 * reply and reports through postRefreshCallback, and onDestroyView dismisses the three helpers.
 */
package com.renlavan.mylib.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.MyActivity;
import com.renlavan.mylib.data.MyBooks;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.PrefUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewpagerFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener
{
	/**
	 * Set in onCreateView by casting getActivity(), so the host activity must be a MyActivity or
	 * the cast throws ClassCastException.
	 */
	protected MyActivity act;
	/**
	 * All three helpers are bound to the same inflated view: aqL inflates grid items, aq2 is
	 * recycled onto each new item to set its image and text, and aq runs the ajax request.
	 */
	protected PQuery aq;
	protected PQuery aq2;
	protected PQuery aqL;
	protected String locale;
	/**
	 * Read once, when the fragment instance is created.
	 */
	protected boolean debug = PrefUtility.isTestDevice();
	protected int mPos;
	protected String mSelection;
	private View myview;
	/**
	 * 60,000 ms times 10, which is 600,000 ms.
	 */
	protected static long TEN_MIN = DateUtils.MINUTE_IN_MILLIS * 10L; // 10 minutes
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		View view = inflater.inflate(getContainerView(), container, false);
		act = (MyActivity) getActivity();
		aq = new PQuery(act, view);
		aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);
		// The activity's locale string is copied once, so a later change to act.locale is not seen
		// here.
		locale = act.locale;
		myview = view;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception thrown while building the views is passed to AQUtility.report instead of
		// escaping the lifecycle callback.
		try {
			init();
		} catch (Exception e) {
			AQUtility.report(e);
		}

	}

	/**
	 * A subclass that overrides init skips the grid setup unless it calls super.init().
	 */
	protected void init() {
		initView();
	}

	
	/**
	 * onCreateView inflates this layout. A replacement layout must still contain grid1 and
	 * hscroll1, because initTestData looks them up and calls methods on them.
	 */
	protected int getContainerView() {
		return R.layout.fragment_viewpager;
	}
	
	@Override
	public void onClick(View view) {
		try {
			// Only the refresh id is acted on. Clicks from any other view fall through and do
			// nothing.
			int id = view.getId();
			switch (id) {

			case R.id.refresh:
				forcerefresh();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	/**
	 * Registers this fragment as the query listener, so submits reach onQueryTextSubmit.
	 * setIconified(false) opens the field, and the soft keyboard is then hidden using the window
	 * token of the currently focused view.
	 */
	private void initSearchview() {
		SearchView searchView = (SearchView) myview.findViewById(R.id.search_view);
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(false);
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
	}
	
	public boolean isRoot() {
		return true;
	}

	private View header = null;
	
	private GridView mGrid;
	private HorizontalScrollView mScrollView;

	private GridView mGridView;
	private String TAG = "TestGridView";
	/**
	 * Used by setValue, where each column takes cWidth plus 10 px.
	 */
	private int cWidth = 120;
	private int hSpacing = 10;
	private void initView() {
		initTestData();
		
	}
	/**
	 * The grid is made as wide as all its columns together inside the HorizontalScrollView, so the
	 * scroll view, not the grid, does the horizontal scrolling.
	 */
	private void initTestData() {
		mGrid = (GridView)myview.findViewById(R.id.grid1);
		mScrollView = (HorizontalScrollView)myview.findViewById(R.id.hscroll1);
		mScrollView.setHorizontalScrollBarEnabled(false);
        TestAdapter mAdapter = new TestAdapter();
        mAdapter.add(getMapData(), "next");
        mGrid.setAdapter(mAdapter);
        // Each counted item gets 170 px: a 160 px column plus 10 px spacing. For a count of 5 the
        // grid is 850 px wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mAdapter.getCount() * 170,  
                LinearLayout.LayoutParams.WRAP_CONTENT);  
        mGrid.setLayoutParams(params);  
        mGrid.setColumnWidth(160);  
        mGrid.setHorizontalSpacing(10);  
        mGrid.setStretchMode(GridView.NO_STRETCH);  
        // Setting the column count to the item count puts every item in a single row.
        mGrid.setNumColumns(mAdapter.getCount());  
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
        	
        });
	        
		  
	}
	  
	/**
	 * Performs the same lookups as initTestData but stores the grid in mGridView. setValue and
	 * setListener both use mGridView, so findView must run before them.
	 */
	private void findView() {  
        mGridView=(GridView)myview.findViewById(R.id.grid1);  
        mScrollView=(HorizontalScrollView)myview.findViewById(R.id.hscroll1);  
        mScrollView.setHorizontalScrollBarEnabled(false);//设置滚动条不显示  
    }  
	
	/**
	 * MAdapter always reports 60 items, so the grid is 60 × (120 + 10) = 7,800 px wide, with 60
	 * columns in one row.
	 */
	private void setValue() {  
        MAdapter mAdapter=new MAdapter(act);  
        mGridView.setAdapter(mAdapter);  
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(mAdapter.getCount()*(cWidth+10),  
                LinearLayout.LayoutParams.WRAP_CONTENT );  
        mGridView.setLayoutParams(params);  
        mGridView.setColumnWidth(cWidth);  
        mGridView.setHorizontalSpacing(hSpacing);  
        mGridView.setStretchMode(GridView.NO_STRETCH);  
        mGridView.setNumColumns(mAdapter.getCount());  
    }  
  
	/**
	 * Logs each tapped position at error level under TAG.
	 */
	private void setListener() {  
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {  
            	Log.e(TAG, "position = " + position);
            }  
              
        });  
    }  
	
	/**
	 * The helpers are dismissed before super.onDestroyView, while the view they were bound to
	 * still exists.
	 */
	@Override
	public void onDestroyView() {
		aq.dismiss();
		aq2.dismiss();
		aqL.dismiss();
		super.onDestroyView();
		AQUtility.debug("Fragment 1", "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AQUtility.debug("Fragment 1", "onDestroy");
	}
  
	public void notiClicked(View view) {
		AQUtility.debug("clicked");
	}

	public void scrolledBottom(AbsListView view, int scrollState) {
		AQUtility.debug("bottom");
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
	}

	public void onreturn(int requestCode, int resultCode, Intent data) {
		AQUtility.debug("onreturn");
	}

	public void notiClicked1(View view) {
		AQUtility.debug("clicked");
	}

	public void scrolledBottom1(AbsListView view, int scrollState) {
		AQUtility.debug("bottom");
	}

	public void itemClicked1(AdapterView<?> parent, View view, int pos, long id) {
	}

	public void onitembtnClick1(View v) {
		showInfo();
	}
	@Override
	public void onResume() { 
		super.onResume();
	}
	
	
	
	/**
	 * Sends the request only when there is no recommendation object or it is not checked.
	 * Otherwise nothing is fetched, and the state is only logged.
	 */
	private void forcerefresh() {
		MyBooks rec = AppUtility.getRecommend();
		if (rec == null || !rec.isChecked()) {
			launchAjax();
		}
		AQUtility.debug("reset locale", String.valueOf(AppUtility.getRecommend()));
	}
	/**
	 * Applies the same check as forcerefresh but does not log.
	 */
	private void gracerefresh() {
		MyBooks rec = AppUtility.getRecommend();
		if (rec == null || !rec.isChecked()) {
			launchAjax();
		}
	}

	private void launchAjax() {
		// The base address comes from the pref.siteurl preference, with a built-in default, and
		// the API path is appended to it.
		final String siteurl = PrefUtility.get("pref.siteurl", "http://203.0.113.10");
	    final String url = String.format("%s/cloudils/api/home", siteurl);
	    AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	    // AQuery finds the handler method by the name "jsonCallback", so that method must keep its
	    // name and its (String, JSONObject, AjaxStatus) parameters.
	    cb.url(url).type(JSONObject.class).weakHandler(this, "jsonCallback");
	    JSONObject jo = new JSONObject();
	    try {
			// The body sent is the one-field object {"1":"1"}.
			jo.putOpt("1", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    StringEntity entity = null;
	    
		try {
			entity = new StringEntity(jo.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    // the JSON body is posted as a raw entity
	    cb.method(AQuery.METHOD_POST).header("", AppUtility.getJwt()).header("Content-Type", "application/json").param("%entity", entity);
	    // The request runs asynchronously, and its result arrives later in jsonCallback.
	    aq.ajax(cb);
	}
	
	/**
	 * A null json gives a failure message built from the status code and message. A missing
	 * success key gives a failure with empty text. Any value other than "1" fails too: for "0" the
	 * text is "error code0".
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			String success;
			try {
				success = json.getString("success");
			} catch (JSONException e) {
				postRefreshCallback(false, "");
				e.printStackTrace();
				return;
			}
			if (success == null || !success.equals("1")) {
				postRefreshCallback(false, "error code" + success);
			} else {
				// The shared object is cleared before parsing, so old entries are not mixed with
				// the new "data". If parsing throws, the error is only printed and success is
				// still reported.
				AppUtility.getRecommend().clear();
				try {
					AppUtility.getRecommend().parse("data", json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postRefreshCallback(true, "");
			}
		} else {
			postRefreshCallback(false, "" + status.getCode() + ", " + status.getMessage());
		}

	}
	
	/**
	 * Shows a long toast on both outcomes, using the activity as context.
	 */
	void postRefreshCallback(boolean success, String error) {
		if (success) {
			AppUtility.getRecommend();
			Toast.makeText(act, "", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(act, "" ,Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Returning false leaves text-change handling to the SearchView's default behaviour.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	/**
	 * Shows the trimmed query in a dialog whose button simply closes it. Returning false lets the
	 * SearchView still run its default submit handling.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		new AlertDialog.Builder(act).setTitle("")
		.setMessage("" + query.trim())
		.setPositiveButton("", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			return;
			}
		}).show();
		return false;
	}
	/**
	 * Reached through onitembtnClick1. The dialog's button only closes it.
	 */
	public void showInfo() { 
		new AlertDialog.Builder(act).setTitle("").setMessage("").setPositiveButton("", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
                return; 
			} 
		}).show(); 
	}
	
	
	
	/**
	 * Always reports 60 items, and both the item and its id are simply the position.
	 */
	class MAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;

		public MAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return 60;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A holder is created and the item views are looked up only when no view is given for
			// reuse. A reused view's holder is read back from its tag.
			if (view == null) {
				holder = new ViewHolder();
				view = aqL.inflate(view, R.layout.item_gallery, parent);
				// Recycling binds aq2 to the newly inflated item, so the id() calls that follow
				// find views inside this item only.
				PQuery aq2_mod = aq2.recycle(view);
				holder.mImg = (ImageView) view.findViewById(R.id.itemimage);
				holder.mTxt = (TextView) view.findViewById(R.id.itemtext);
				aq2_mod.id(R.id.itemimage).background(R.drawable.t_ckcz);
				aq2_mod.id(R.id.itemtext).text(Integer.valueOf(position).toString());
            } else {
               holder = (ViewHolder) convertView.getTag();
            }
			// The tag is set on both paths, so a later reuse of this view always finds its holder.
			view.setTag(holder);
			return view; 
		}
	}
	/**
	 * Holds the image and text lookups so a reused item view does not need to search for them
	 * again.
	 */
	static class ViewHolder {
		ImageView mImg;
		TextView mTxt;
	}
  
	/**
	 * Builds five entries with the keys space, title, info and img, and the last one also has
	 * pdate. img holds either a drawable id (Integer) or an empty string.
	 */
	private List<Map<String, Object>> getMapData() {  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
          
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("space","");  
        map.put("title","");  
        map.put("info","");  
        map.put("img","");  
        list.add(map);  
          
        Map<String, Object> map1 = new HashMap<String, Object>();  
        map1.put("space","");  
        map1.put("title", "");  
        map1.put("info", "");  
        map1.put("img",R.drawable.t_ckcz);  
        list.add(map1);  
          
        Map<String, Object> map2 = new HashMap<String, Object>();  
        map2.put("space","");  
        map2.put("title", "");  
        map2.put("info", "");  
        map2.put("img", R.drawable.t_zgjds);  
        list.add(map2);  
          
        Map<String, Object> map3 = new HashMap<String, Object>();  
        map3.put("space","");  
        map3.put("title", "");  
        map3.put("info", "");  
        map3.put("img",R.drawable.ic_menu_send);  
        list.add(map3);   
	    Map<String, Object> map4 = new HashMap<String, Object>(); 
	    map4.put("space","");  
	    map4.put("title", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");  
	    map4.put("info", "\ufffd\ufffd\ufffd\ufffd");  
	    map4.put("img", R.drawable.ic_menu_send);  
	    map4.put("pdate", "");  
	    list.add(map4); 
          
        return list;  
    } 
	
	/**
	 * Builds four entries with the same keys as getMapData. Every entry has an Integer drawable id
	 * under img.
	 */
	private List<Map<String, Object>> getMapData2() {  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
          
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("space","");  
        map.put("title", "");  
        map.put("info", "");  
        map.put("img",R.drawable.t_internet_finance);  
        list.add(map);  
          
        Map<String, Object> map1 = new HashMap<String, Object>();  
        map1.put("space","");  
        map1.put("title", "");  
        map1.put("info", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");  
        map1.put("img",R.drawable.t_kewt);  
        list.add(map1);  
          
        Map<String, Object> map2 = new HashMap<String, Object>();  
        map2.put("space","");  
        map2.put("title", "");  
        map2.put("info", "");  
        map2.put("img", R.drawable.t_network_finance);  
        list.add(map2);  
        
	    Map<String, Object> map4 = new HashMap<String, Object>(); 
	    map4.put("space","");  
	    map4.put("title", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");  
	    map4.put("info", "\ufffd\ufffd\ufffd\ufffd");  
	    map4.put("img", R.drawable.ic_menu_send);  
	    map4.put("pdate", "");  
	    list.add(map4); 
          
        return list;  
    } 
	
	/**
	 * Draws one grid item per map. An item that getItem returns as null gets the empty view
	 * instead.
	 */
	private class TestAdapter extends PageAdapter<Map<String, Object>> { 
		public TestAdapter() {
		}
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Map<String, Object> mp = getItem(position);
			if (mp == null) {
				return getEmptyView(parent);
			}
			// Image and title are set only when a new view is inflated. A given convertView is
			// returned unchanged.
			if (convertView == null) {
				View view = convertView;
				view = aqL.inflate(view, R.layout.item_gallery, parent);
				PQuery aq2_mod = aq2.recycle(view); 
				
				// not wise, when scroll will create new view. then no way to force update.
				aq2_mod.id(R.id.itemimage).background(mp.get("img") instanceof Integer ? (Integer) mp.get("img") : 0);
				aq2_mod.id(R.id.itemtext).text((String) mp.get("title"));
				convertView =view;
			}
			return convertView;
		} 
	} 
	
	
	
	/**
	 * Saves the selected position as a string under "searchscope". Position 2, for example, is
	 * stored as "2".
	 */
	public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {  
        Activity mLocalContext;  
        ArrayAdapter<CharSequence> mLocalAdapter;  
  
        public myOnItemSelectedListener(Activity context,  
                ArrayAdapter<CharSequence> adapter) {  
            mLocalContext = context;  
            mLocalAdapter = adapter;  
        }  
  
        public void onItemSelected(AdapterView<?> parent, View view, int pos,  
                long row) {  
        	PrefUtility.put("searchscope", Integer.toString(pos));
        }  
  
        public void onNothingSelected(AdapterView<?> parent) {  
        }  
    }  
}
