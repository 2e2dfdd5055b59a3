/*
 * Lets the user choose a book pickup point: a spinner of districts fills a list of apartments, and
 * tapping an apartment shows its details and records its district and apartment codes. The save
 * button sends those codes through ApiHelper, and every reply comes back to onApiReturn. District
 * data comes from AppUtility.getDistricts(). If that data is not yet checked, loadData asks
 * ApiHelper to fetch it, and a successful reply calls refreshView. A "register" flag argument
 * switches to registration mode. In that mode the save also sends the "vcode" argument, and on
 * success a dialog finishes the hosting login activity.
 */
package com.renlavan.mylib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.data.District;
import com.renlavan.mylib.data.MyDistricts;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.PrefUtility;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PickAddressFragment extends Fragment implements View.OnClickListener,
		ApiHelper.OnApiCallback {
	protected Activity act;
	protected PQuery aq;
	/**
	 * aq drives the fragment's own views. aq2 is used only through recycle() to bind adapter rows.
	 * aqL drives the apartment list and inflates row layouts.
	 */
	protected PQuery aq2;
	protected PQuery aqL;
	private View header;
	
	protected String locale;
	private View myview = null;
	protected ArrayAdapter<CharSequence> mAdapter;

	protected boolean debug = PrefUtility.isTestDevice();
	/**
	 * 10 * 60 * 1000L is 600,000 milliseconds. The L suffix makes the last multiplication a long.
	 */
	protected static long TEN_MIN = 10 * 60 * 1000L;

	protected int mPos;
	protected String mSelection;
	private int selectedColor;
	protected DistrictAdapter districtAdapter = null;
	protected AppartAdapter appartAdapter = null;
	private ApiHelper apihelper = null;
	/**
	 * Both codes stay null until an apartment row is tapped, and onSave sends nothing while either
	 * one is null.
	 */
	String districtCode = null;
	String appartCode = null;	
	/**
	 * 1 means registration mode, set only by a "register" flag argument. Any other flag, or no
	 * arguments at all, leaves it at 0.
	 */
	int regMode = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// attachToRoot is false because the Fragment attaches the returned view to the container
		// itself.
		view = inflater.inflate(getContainerView(), container, false);

		act = getActivity();
        aq = new PQuery(act, view);
        aq2 = new PQuery(act, view);
		aqL = new PQuery(act, view);		
		
		myview = view;			
		// Passing this fragment as the callback routes every server reply to onApiReturn. The
		// progress bar view goes to the helper, and refreshView hides it.
		apihelper = new ApiHelper(this, act, myview.findViewById(R.id.progressbar));		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception during setup is only reported through AQUtility.report, so the screen
		// stays up with whatever was bound before the failure.
		try {
			init();
		} catch (Exception e) {
			AQUtility.report(e);
		}
	}

	protected void init() {
		districtAdapter = new DistrictAdapter();			
		appartAdapter = new AppartAdapter();
		initView();
	}

	protected int getContainerView() {
		return R.layout.fragment_new_pickaddress;
	}

	private void initView() {
    	Bundle args = getArguments();
    	if(args!=null){
	    	String sflag = args.getString("flag");
	    	if(sflag!=null)
	    	{
	    		if(sflag.equals("register"))
	    			regMode = 1;
	    	}
    	}
    	if(regMode==1){
    		aq.id(R.id.button_save).text("完成注册");
    	}
    	
    	aq.id(R.id.button_save).clicked(this);   		
    	initList();
		loadData();
	}
	public void loadData()
	{
		MyDistricts ds = AppUtility.getDistricts();
		boolean bchk = ds.isChecked();

		// If the cached districts are unchecked, they are fetched. A HANDLE_PICKADDRESS reply with
		// success 1 then calls refreshView. A JSONException while building the request is only
		// printed, so no refresh follows.
		if(!bchk)
		{
			try {
				apihelper.startObtainPickAddress();
			} catch (JSONException e) {
				e.printStackTrace();
			}    			
		}
		else
		{
			refreshView();
		}				    			
	}

	private void initList() {
		// AQuery finds these handlers by method name, so renaming districtSelected, scrolledBottom
		// or appartClicked quietly unbinds them.
		aq.id(R.id.spinner_district).adapter(districtAdapter).itemSelected(this, "districtSelected"); 

		aqL.id(R.id.list1);
		aqL.id(R.id.list1).adapter(appartAdapter).scrolledBottom(this, "scrolledBottom");
		aqL.itemClicked(this, "appartClicked");
	}	
	
	private void refreshView() 
	{
		myview.findViewById(R.id.progressbar).setVisibility(View.GONE);
		MyDistricts ds = AppUtility.getDistricts();
		districtAdapter.clear();
		Map<String,String> smap = ds.getpairs();

		// Spinner entries are the map's values in keySet order. districtSelected uses the chosen
		// text as a key into getdmap, so these values must match that map's keys.
		for (String key : smap.keySet()) 
		{
			String value = smap.get(key);
			districtAdapter.add(value);
		}	    				
    	aq.id(R.id.spinner_district).adapter(districtAdapter).itemSelected(this, "districtSelected");
	
		List<District> dslist = ds.getItems();
		if(dslist!=null)
		{
			// Only the first District whose apartment code equals the user's saved apartment is
			// shown. If none match, the address fields keep their earlier text.
			for(District dis : dslist)
			{
				String appart=AppUtility.user.getUserAppartment();
				if(appart.equals(dis.getAppartmentCode()))
				{
					aq.id(R.id.address).text(dis.getAppartment());
					aq.id(R.id.tv_district).text(dis.getDistrict());
					aq.id(R.id.description).text(dis.getDescription());
					break;
				}
			}
		}		
	}
	@Override
	public void onDestroyView() {
		aq.dismiss();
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
	public void appartClicked(AdapterView<?> l, View v, int position, long id){
		
		District dis = appartAdapter.getItem(position);
		if(dis!=null)
		{
			aq.id(R.id.address).text(dis.getAppartment());
			String dsv = dis.getDistrict();
			aq.id(R.id.tv_district).text(dsv);
			aq.id(R.id.description).text(dis.getDescription());
			// These codes are what onSave sends; tapping another row overwrites them.
			districtCode = dis.getDistrictCode();
			appartCode = dis.getAppartmentCode();
			}
	}
	public void districtSelected(AdapterView<?> parent, View view, int position, long id) {

    	// The selected spinner text, for example a district name, is the lookup key for that
    	// district's apartments.
    	String Condition = parent.getItemAtPosition(position).toString();
		MyDistricts ds = AppUtility.getDistricts();	
    	Map<String, List<District>> smap = ds.getdmap();    	
    	if(smap!=null){
    		List<District> l = smap.get(Condition);
    		// The list is cleared first, so it shows only the apartments of the chosen district.
    		appartAdapter.clear();
    		appartAdapter.add(l, "next");
    	}
	}
   
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            	switch (id) {
                case R.id.button_save:
                	onSave();
                	break;
            }
        } catch (Exception e) {
            AQUtility.report(e);
        }
    }
    
    void onSave(){
    	if(districtCode!=null&&appartCode!=null)
    	{
        	// Disabled while the request is pending. Any reply to onApiReturn enables it again.
        	aq.id(R.id.button_save).enabled(false);
        	try {
        		// Registration mode adds the "vcode" argument, so the fragment must have been
        		// created with arguments in that mode.
        		if(regMode==1){
        			apihelper.updatePickAddressByUser(districtCode, appartCode, getArguments().getString("vcode"));
        		}else
        			apihelper.updateUserPickAddress(districtCode, appartCode);
			}catch (JSONException e) {
				e.printStackTrace();
			}    
    	}
    	else
    	{
            // Reached when no apartment has been tapped yet.
            Toast.makeText(getActivity(), "您的取书点为空，请选择.", Toast.LENGTH_LONG).show();    		
    	}
    }

	public void registerCallback(String url, JSONObject json, AjaxStatus status) {
		// The button is re-enabled on every reply. The success dialog appears only when the JSON
		// "success" field is 1, and a null json does nothing more.
		aq.id(R.id.button_save).enabled(true);
		if(json != null){	
			try {			
				if(json.getInt("success") == 1){							
					new AlertDialog.Builder(act).setTitle("注册成功").setMessage("恭喜，您已经注册成功，下面您可以在线借阅了。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						} } ).show();
				}
							
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}
	}	
	private void finishView(){
		// The cast throws ClassCastException unless the host is a LoginActivity.
		LoginActivity act = (LoginActivity)this.getActivity();
		act.finishActivity(Constants.RESULT_LOGIN_SUCCESS);
	}
	@Override
	public void onApiReturn(int handle, int success, String message) {
		aq.id(R.id.button_save).enabled(true);
		// 100 and 110 close the hosting activity with their own result codes
		if(success == 100 || success == 110)
		{
			// Both session codes need a MyAddressActivity host. The early return skips every
			// handle check below.
			MyAddressActivity act = (MyAddressActivity)this.getActivity();
			if(success == 100)
				act.finishView(Constants.RESULT_SESSION_TIMEOUT);
			if(success == 110)
				act.finishView(Constants.RESULT_SESSION_KICKOFF);
			return;
		}			
		// Each handle is checked on its own, and any success value other than 1 leaves the screen
		// unchanged.
		if(handle==ApiHelper.HANDLE_PICKADDRESS ){
			if(success==1)
				refreshView();
		}
		if(handle==ApiHelper.HANDLE_UPDATE_PICKADDRESS ){
			if(success==1){
				// The user's stored codes are updated before refreshView, so its match against
				// getUserAppartment finds and shows the newly saved apartment.
				AppUtility.user.setUserAppartment(appartCode);		
		    	AppUtility.user.setUserDistrict(districtCode);
				refreshView();
				new AlertDialog.Builder(act).setTitle("取书点").setMessage("保存成功。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which)
					{
					} } ).show();				
			}
		}
		if(handle==ApiHelper.HANDLE_FINISH_REGISTER ){
			if(success==1){
				// Same update as a normal save, but the dialog's button then finishes the hosting
				// login activity through finishView.
				AppUtility.user.setUserAppartment(appartCode);		
		    	AppUtility.user.setUserDistrict(districtCode);
				refreshView();
				new AlertDialog.Builder(act).setTitle("注册成功").setMessage("恭喜您，您已经注册成功，正式成为“书香苏城”的用户，您可以现在就去借书。谢谢您的使用。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which)
					{
						finishView();
					} } ).show();				
			}
		}		
	}	
	
	private class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener { 
        Activity					mLocalContext;
        ArrayAdapter<CharSequence>	mLocalAdapter;

        public myOnItemSelectedListener(Activity c, ArrayAdapter<CharSequence> ad) { 
                                mLocalContext	= c; 
                                mLocalAdapter	= ad;
                	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
    	// The chosen position is kept in mPos and saved under "searchscope1" as a string, for
    	// example "2".
    	mPos = pos;
		PrefUtility.put("searchscope1", Integer.toString(pos));
    }
    @Override
    public void	onNothingSelected(AdapterView<?> parent) {    	
                    }                            
	}
	private class DistrictAdapter extends PageAdapter<String> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			String mp = getItem(position);
			View v;			
			// A null item is drawn with PageAdapter's empty view instead of a district row.
			if (mp == null) {
				v = getEmptyView(parent);

			} else {				
				// A row layout is inflated only when there is no recycled view to reuse.
				if (convertView == null) {
					convertView = aqL.inflate(convertView, R.layout.item_district, parent);
				}
		        PQuery aq = aq2.recycle(convertView);
		        aq.id(R.id.title).text(mp);
				v = convertView;
			}
			return v;
		}
	}
	private class AppartAdapter extends PageAdapter<District> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			District mp = getItem(position);
			View v;			
			if (mp == null) {
				v = getEmptyView(parent);
			} else {
				if (convertView == null) {
					convertView = aqL.inflate(convertView, R.layout.item_myaddress, parent);
				}
		        PQuery aq = aq2.recycle(convertView);
				aq.id(R.id.title).text(mp.getAppartment());
				aq.id(R.id.itemaddress).text(mp.getAddress());
				aq.id(R.id.info).text(mp.getDescription());
				// A getIsAppartment value of 0 gives a white row. Any other value gives the tint
				// 0x33bb5998, whose top byte 0x33 is the alpha.
				if(mp.getIsAppartment()==0)
					aq.id(R.id.item_address).backgroundColor(0xFFFFFFFF);
				else
					aq.id(R.id.item_address).backgroundColor(0x33bb5998);
				v = convertView;
			}
			return v;
		}
	}
}
