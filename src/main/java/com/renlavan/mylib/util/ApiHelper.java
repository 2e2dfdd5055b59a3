/*
 * Wraps the library server's JSON-over-HTTP API for one Android screen. Each sender reads the site
 * URL from PrefUtility and builds the request path, usually adding the JWT header and a UTF-8 JSON
 * body. It then queues an AQuery AjaxCallback on the shared PQuery, naming a public method of this
 * object as the handler. Each handler reads a status field from the reply, stores parsed data in
 * the shared static holders on AppUtility, often refreshes the JWT from the response header, and
 * reports to the single OnApiCallback with a HANDLE_ code, an error code and a message. The inAjax
 * flag is set once a request is queued and cleared by every handler, so most senders silently do
 * nothing while one request is pending. Most senders first call prepareApiCall, which shows a
 * toast and refuses to proceed when the device is offline.
 */
package com.renlavan.mylib.util;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.Favorites;
import com.renlavan.mylib.data.MyBorrow;
import com.renlavan.mylib.data.MyBorrowHistory;
import com.renlavan.mylib.data.MyCurPreReturnBook;
import com.renlavan.mylib.data.MyDebtRecords;
import com.renlavan.mylib.data.MyFavorites;
import com.renlavan.mylib.data.MyNotifications;
import com.renlavan.mylib.data.MyOrderItems;
import com.renlavan.mylib.data.OSInfo;
import com.renlavan.mylib.data.Pay4UBook;
import com.renlavan.mylib.data.Pay4uBookClasses;
import com.renlavan.mylib.data.Pay4uBooks;
import com.renlavan.mylib.data.Reader;
import com.renlavan.mylib.data.User;
import com.renlavan.mylib.push.AESUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds one PQuery, one optional progress view and one listener, so it serves a single
 * screen and tracks its pending request with the single inAjax flag. Two requests that must run
 * side by side through the guarded senders need two instances, because the second sender call is
 * dropped while the first is pending. Results that outlive the screen are not kept here; handlers
 * write them into AppUtility's static holders.
 */
public class ApiHelper {
  
  /**
   * Each HANDLE_ value comes back as the first argument of OnApiCallback.onApiReturn so that one
   * listener can tell which request finished. The values are only compared locally and never put
   * into a request. The listener switches on them, so a new request type needs its own value and a
   * matching case in the listener.
   */
  public  static final int HANDLE_LOGOUT = 100;
  public  static final int HANDLE_LOGIN = 101;
  public static final int HANDLE_NEWBOOK = 102;
  public static final int HANDLE_RANK = 103;
  public static final int HANDLE_ACTIVE_ORDER = 104;
  public static final int HANDLE_HISTORY_ORDER = 105;
  
  public static final int HANDLE_QUERY_STRING = 106;
  public static final int HANDLE_QUERY_CLASSNO = 107;
  public static final int HANDLE_FAVORITES = 107;
  public static final int HANDLE_BOOK_CATEGORY = 108;
  public static final int HANDLE_ADD_ORDER = 109;
  public static final int HANDLE_DEL_ORDER = 110;
  public static final int HANDLE_RESERVE_ORDER = 111;
  public static final int HANDLE_RESERVE_DEL = 112;
  public static final int HANDLE_ADD_FAV = 113;
  public static final int HANDLE_DEL_FAV = 114;
  public static final int HANDLE_COMMENT_COUNT = 115;
  public static final int HANDLE_COMMENT = 116;
  public static final int HANDLE_ADD_COMMENT = 117;
  public static final int HANDLE_BOOKDETAILINFO = 118;
  public static final int HANDLE_CATEGORY = 119;
  public static final int HANDLE_PICKADDRESS = 120;
  public static final int HANDLE_FINISH_REGISTER = 121;
  public static final int HANDLE_UPDATE_PICKADDRESS = 122;
  public static final int HANDLE_CHANGE_PASSWORD = 123;
  
  public static final int HANDLE_NOTIFICATION = 124;
  public static final int HANDLE_NOTIFICATION_READED= 125;
  public static final int HANDLE_NOTIFICATION_READEDALL = 126;
  public static final int HANDLE_NOTIFICATION_COUNT = 127;
  public static final int HANDLE_CANCEL_BORROW = 128;
  public static final int HANDLE_CANCEL_RESERVE = 129;
  
  public static final int HANDLE_BOOK_LIBINFO = 130;
  
  public static final int HANDLE_CURRENT_ITEMS = 131;
  
  public static final int HANDLE_ORDER_HISTORY = 132;
  
  public static final int HANDLE_ORDER_HISTORYITEMS = 133; 
  
  public static final int HANDLE_PRODUCE_BATCHORDER = 134;
  
  public static final int HANDLE_SOCIAL_HOTWORD = 135;
  public static final int HANDLE_SOCIAL_GUESSYOULIKE = 136;
  public static final int HANDLE_SOCIAL_OTHERBOOKS = 137; 
  public static final int HANDLE_SOCIAL_ORDERBOOKS = 138;
  
  public static final int HANDLE_MYBORROW = 139;
  public static final int HANDLE_MYBORROW_HISTORY = 140;
  public static final int HANDLE_MY_INFO = 141;
  public static final int HANDLE_MY_DEBT = 142;
  public static final int HANDLE_RENEW_BOOK = 143;
  public static final int HANDLE_SEND_VERICODE = 144;
  public static final int HANDLE_NOTIFICATION_REMOVED = 145;
  public static final int HANDLE_NOTIFICATION_DELETEALL = 146;
  public static final int HANDLE_PAY_DEBT = 147;
  public static final int HANDLE_BOX_PWD = 148;
  
  public static final int HANDLE_CHANGE_MOBILE = 151;
  
  public static final int HANDLE_MY_MONEY_INFO = 152;
  //自助图书馆还图功能的API
  public static final int HANDLE_PERADDRESS_INFO = 153; //获取对应的地点详细信息
  public static final int HANDLE_RETURN_BOOK = 154; //执行还图请求
  public static final int HANDLE_MY_PRERETURN_BOOK = 155; //得到当前待还书籍的信息
  
  //网上书店图书查询功能
  public static final int HANDLE_PAY4U_QUERY_ISBN = 156; //根据ISBN号查询图书预订信息
  public static final int HANDLE_PAY4U_RESERVE_BOOK = 157; //网上书店图书预订
  public static final int HANDLE_PAY4U_ONLINE_QUERY = 158; //网上邮购-查询图书
  public static final int HANDLE_PAY4U_ONLINE_QUERY_TITLE = 159; //网上邮购-按题名或作者查询图书
  public static final int HANDLE_PAY4U_READER_QUALIFICATION = 160; //读者是否查验通过
  public static final int HANDLE_PAY4U_ONLINE_RESERVE_BOOK = 161; //网上邮购-图书预订
  /**
   * This is 168 while its neighbours run from 156 to 163. Listeners match on the number alone, so
   * any new constant must avoid both this value and HANDLE_SEE_FEEDBACK at 167.
   */
  public static final int HANDLE_PAY4U_RULE = 168; //网上邮购-图书预订规则说明
  public static final int HANDLE_PAY4U_CLASSES = 162; //图书分类
  public static final int HANDLE_PAY4U_CLASSES_BOOKS = 163; //图书分类查询
  
  public static final int HANDLE_ALIPAY_DEBT = 164;//支付宝还款
  
  // 豆瓣书评
  public static final int HANDLE_DOUBAN_COMMENT = 165;
  
  //　问题反馈,意见反馈
  public static final int HANDLE_SUBMIT_FEEDBACK = 166;//问题反馈相关
  public static final int HANDLE_SEE_FEEDBACK = 167;//意见反馈相关
  
  //搜索
  public static final int HANDLE_SEARCHBOOKLIST = 171;//图书搜索
  
  /**
   * Created from the activity in the constructor. Every request is queued through it, and
   * dismiss() forwards to it, so it lives as long as this helper.
   */
  PQuery aq=null;
  /**
   * Optional view that is passed to aq.progress before each request so AQuery can show it while
   * the request runs. When it is null, requests are sent with aq.ajax alone and no indicator
   * appears.
   */
  View   progress=null;
  /**
   * Serves as the Context for every Toast, for the connectivity check in prepareApiCall, and for
   * building the PQuery in the constructor.
   */
  Activity act=null;
  /**
   * Receives every result reported by the handlers below. Nothing here checks it for null, so it
   * must be non-null before the first response or the first offline-free error arrives.
   */
  OnApiCallback apiCallback=null;
  
  /**
   * The handle is one of the HANDLE_ constants. The error is the numeric status read from the
   * reply (the field is success, code or statecode depending on the endpoint); it is 0 when no
   * JSON arrived and 999 in several handlers when the payload could not be parsed. The msg is
   * user-facing text, a server message, or a returned value such as an order item id, favourite
   * id, notification id, verification code or box password, depending on the handle.
   */
  public static interface OnApiCallback {
    public void onApiReturn(int handle,int error,String msg);
  }
  
  /**
   * Holds 1 while a request started here is pending and 0 otherwise. Most senders test it and
   * return without doing anything when it is 1, and every handler and commonCallback reset it to 0
   * first thing. prepareApiCall also resets it when offline, so a failed connectivity check never
   * leaves the helper blocked.
   */
  int inAjax=0;
  
  /**
   * The progress view may be null; only the activity is used right away, to build the PQuery. No
   * request is sent until one of the sender methods is called.
   */
  public ApiHelper(OnApiCallback cb,Activity act,View progress) {
    aq = new PQuery(act);
    this.act=act;
    this.progress=progress;
    this.apiCallback = cb;
  }
  
  /**
   * Forwards to PQuery.dismiss. What that releases is decided in PQuery, so call it only when the
   * screen no longer needs this helper.
   */
  public void dismiss() {
    aq.dismiss();
  }
  
  
  /**
   * Returns 1 when NetworkUtility reports any connection type and 0 when it reports
   * TYPE_NOT_CONNECTED. On 0 it shows a long toast with the network error text, records the status
   * in AppUtility and clears inAjax. Callers test for exactly 1 before building a request, so an
   * offline device sends nothing and the listener gets no callback for that attempt.
   */
  public int prepareApiCall() {
    int result=0;
    int conn = NetworkUtility.getConnectivityStatus(act);
    if( conn==NetworkUtility.TYPE_NOT_CONNECTED) {
      String status = "网络连接错误！请检查您的网络设置。";
      Toast.makeText(act,status,Toast.LENGTH_LONG).show();
      AppUtility.setNetworkStatus(conn);
      this.inAjax=0;
    } else {
      result=1;
    }
    return result;
  }
  
  /**
   * Copies the jwt response header into AppUtility only when it is longer than 100 characters. A
   * missing header gives null and an 80-character one is ignored, and in both cases the stored
   * token stays as it was. Any exception while reading the header is printed and turns the return
   * value into 0. No caller looks at the return value.
   */
  private int updateToken(AjaxStatus status) {
    int result=1;
    try {
      String jwt = status.getHeader("jwt");
      if( jwt!=null && jwt.length()>100) { //token有效
        AppUtility.setJwt(jwt);
      }
    } catch( Exception ex) {
      ex.printStackTrace();
      result = 0;
    }
    return result;
  }
  
  /**
   * Shared first step for the handlers that use it. It clears inAjax and returns 1 only when the
   * JSON is present and its success field equals 1. Otherwise it has already reported to the
   * listener, so callers only act on 1. A reply with success 0 reports error 0. A reply without a
   * success field reports 0 with the invalid-return text. A null reply shows a toast and reports
   * error 0 with the AjaxStatus code and message, for example text ending in "404, Not Found".
   */
  private int commonCallback(int handle, String url, JSONObject jo, AjaxStatus status) {
    int result=1;
    int success=0;
    this.inAjax=0;
    if( jo!=null ) {
      try {
        success=jo.getInt("success");
        // Any value other than 1, such as 1002 or -1, is treated as failure here and passed to the
        // listener as the error code, with the generic invalid-return text.
        if( success!=1) {
          apiCallback.onApiReturn(handle,success,"不正确的返回");
          AQUtility.debug("api return error", jo.toString());
          result = 0;
        }
      } catch( JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        result = 0;
      }
    } else {
      // AQuery hands over a null object when the request failed or the body was not JSON, so the
      // only detail available is the HTTP or AQuery status code and message from AjaxStatus.
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
      AQUtility.debug("api return error","错误:"+status.getCode()+", " +status.getMessage()+ " handle:"+handle);
      result = 0;
    }
    return result;
  }
  
  /**
   * Unlike most senders, this one does not test inAjax, so a login is queued even while another
   * request is pending. It does set inAjax afterwards. The body is built with putOpt, which omits
   * any key whose value is null, so a null username is simply left out.
   */
  public void startLoginApi(String username,String pwd) throws JSONException {
    if( 1==prepareApiCall() ) {
      String siteurl = PrefUtility.get("pref.siteurl", "https://mylib.example");
      String url = String.format("%s/cloudils/api/login", siteurl);
      AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
      // AQuery finds loginCallback by name using reflection and holds this object only weakly.
      // Renaming a handler method, changing its (String, JSONObject, AjaxStatus) signature, or
      // letting the helper be garbage-collected means the reply is never delivered. Every sender
      // below relies on the same mechanism.
      cb.url(url).type(JSONObject.class).weakHandler(this, "loginCallback");
        
      JSONObject jo=new JSONObject();
      jo.putOpt("username", username);

      // The password is sent as an uppercase SHA-256 hex digest, never in clear. sha256Hex returns
      // 64 lowercase hex characters, and toUpperCase turns a digest starting with "ba78" into one
      // starting with "BA78". The server must compare against the same uppercase form.
      String passwd = DigestUtils.sha256Hex(pwd); 
      passwd = passwd.toUpperCase();
      jo.putOpt("password", passwd);
      jo.putOpt("platform","ANDROID");
      // The platform, channel id, user agent and OSInfo JSON travel with the credentials in the
      // same object. They are read from the device state at call time.
      jo.putOpt("channelid",AppUtility.getChannelId());
      jo.putOpt("useragent","ST");
      OSInfo oi = new OSInfo();
      JSONObject joi = oi.buildJSON();
      jo.putOpt("osinfo",joi);
      
      StringEntity entity=null;
      try {
        // UTF-8 support is required of every Java platform, so this catch is not expected to run.
        // If it ever did, entity would stay null and the POST would carry no body.
        entity = new StringEntity(jo.toString(),HTTP.UTF_8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // POST_ENTITY makes AQuery send the entity as the raw request body instead of form
      // parameters. The Content-Type header tells the server to read that body as JSON.
      cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
        .param(AQuery.POST_ENTITY,entity);
      
      // With a progress view, AQuery is told to show it for this request. Either branch queues the
      // same callback.
      if( progress!=null )
        aq.progress(progress).ajax(cb);
      else
        aq.ajax(cb);
      // The flag is raised only after the request is queued. Its handler clears it again whether
      // the reply succeeds, fails or is null.
      this.inAjax=1;
    }
  }
  
  /**
   * The steps run in order: read success, then userdata, then jwt. A failure at any step reports
   * HANDLE_LOGIN and returns, so a later step never runs. A reply with success 1 but no jwt still
   * leaves AppUtility.user filled from userdata. Only a reply carrying all three reaches the final
   * empty-message success report.
   */
  public void loginCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(HANDLE_LOGIN,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        // A fresh User replaces the previous one before userdata is read. If userdata is then
        // missing, AppUtility.user is left as this empty object rather than the earlier login.
        AppUtility.user = new User();
        JSONObject juser;
        try {
          juser= json.getJSONObject("userdata");
        } catch (JSONException e) {
          apiCallback.onApiReturn(HANDLE_LOGIN,success,"不正确的返回,没有用户数据。");
          e.printStackTrace();
          return;
        }
        AppUtility.user.saveUser(juser);
        String jwt;
        try {
          jwt = json.getString("jwt");
        } catch (JSONException ex) {
          apiCallback.onApiReturn(HANDLE_LOGIN,success,"没有JWT");        
          ex.printStackTrace();
          return;
        }
        AppUtility.setJwt(jwt);
        
        // The self-register preference arrives as text and defaults to "0" when absent, which
        // gives 0. It is converted with Integer.parseInt further down, which throws
        // NumberFormatException for non-numeric text, and that exception is not caught here. The
        // favourite and notification counts default to 0 when missing.
        String pref=json.optString("PREFS_SELFREGISTER","0");
        AppUtility.user.setFavCount(json.optInt("FavoritesCount",0));
        AppUtility.user.setNotiCount(json.optInt("NotificationCount",0));
        
        AppUtility.prefRegister = Integer.parseInt(pref);
        apiCallback.onApiReturn(HANDLE_LOGIN,success,"");
      } else {
        apiCallback.onApiReturn(HANDLE_LOGIN,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(HANDLE_LOGIN,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * This sender checks only inAjax and not connectivity. Offline, the request still goes out and
   * the handler later gets a null reply, which it reports with a toast.
   */
  public void startLogout() throws JSONException {
    if( inAjax!=1) {
      String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
      String url = String.format("%s/cloudils/api/logout",siteurl);
      AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
      cb.url(url).type(JSONObject.class).weakHandler(this, "logoutCallback");
      cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
            .header("jwt", AppUtility.getJwt() );
      
      if( progress!=null )
        aq.progress(progress).ajax(cb);
      else
        aq.ajax(cb);  
      this.inAjax=1;
    }
  }
  
  /**
   * Only reports the server's answer. It leaves AppUtility.user and the stored JWT as they are, so
   * any local sign-out work belongs to the listener.
   */
  public void logoutCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    int handle = HANDLE_LOGOUT;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * A guarded GET for the global recommendations list, carrying the JWT. Its handler reports under
   * HANDLE_NEWBOOK.
   */
  public void startObtainNewbook() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/home/GlobalRecommends",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "newbookCallback");
        
        cb.method(AQuery.METHOD_GET).header("Content-Type", "application/json")
          .header("jwt", AppUtility.getJwt() );
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * On success it clears the shared recommendation list and refills it from the data array. A
   * parse error part-way is only printed, so the list may hold a partial result while the listener
   * is told success.
   */
  public void newbookCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(HANDLE_NEWBOOK,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        AppUtility.getRecommend().clear();
        try {
          AppUtility.getRecommend().parse("data", json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        apiCallback.onApiReturn(HANDLE_NEWBOOK,success,"");
      } else {
        apiCallback.onApiReturn(HANDLE_NEWBOOK,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(HANDLE_NEWBOOK,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The only home-page sender here without a jwt header, so the categories endpoint is reached
   * without the user's token.
   */
  public void startObtainCategory() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/home/categories",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "categoryCallback");
        cb.method(AQuery.METHOD_GET).header("Content-Type", "application/json");         
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
   
  /**
   * It works like newbookCallback but fills AppUtility's category list and reports
   * HANDLE_CATEGORY. updateToken is not called, which matches a request sent without a token.
   */
  public void categoryCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    int handle = HANDLE_CATEGORY;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        AppUtility.getCategories().clear();
        try {
          AppUtility.getCategories().parse("data", json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Fetches the district list used for pickup addresses, sent with the JWT. Its handler reports
   * HANDLE_PICKADDRESS.
   */
  public void startObtainPickAddress() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/district",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "pickAddressCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  public void pickAddressCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_PICKADDRESS;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        // The token is refreshed only on success, before the district list is cleared and reparsed
        // from data. A failed reply keeps both the old token and the old list.
        updateToken(status);
        AppUtility.getDistricts().clear();
        try {
          AppUtility.getDistricts().parse("data", json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * No connectivity check is made here. The request is sent only when no request is pending and
   * both the district and apartment codes are non-null; otherwise nothing happens and the listener
   * hears nothing. The user id and mobile come from AppUtility.user, so a logged-in user must
   * exist. A null verifyCode is dropped from the body by putOpt.
   */
  public void updatePickAddressByUser(String districtCode,String appartCode,String verifyCode) throws JSONException {
    if( inAjax!=1 && districtCode!=null && appartCode!=null) {
      String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
      String url = String.format("%s/cloudils/api/finishregister",siteurl);
      AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
      // The reply goes to registerCallback, so this update is reported as HANDLE_FINISH_REGISTER,
      // not HANDLE_UPDATE_PICKADDRESS. A listener waiting for completion must match that handle.
      cb.url(url).type(JSONObject.class).weakHandler(this, "registerCallback");
      
      JSONObject jo=new JSONObject();
      
      try {
        jo.putOpt("userId",AppUtility.user.getUserId());
        jo.putOpt("userDistrict", districtCode);
        jo.putOpt("userApartment",appartCode);
        jo.putOpt("mobile", AppUtility.user.getUserMobile());
        jo.putOpt("VerifyCode", verifyCode);
      } catch( JSONException ex) {
        ex.printStackTrace();
      }
      StringEntity entity=null;
      try {
        entity = new StringEntity(jo.toString(),HTTP.UTF_8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      cb.method(AQuery.METHOD_POST)
        .header("jwt", AppUtility.getJwt() )
        .header("Content-Type", "application/json")
        .param(AQuery.POST_ENTITY,entity);
      
      if( progress!=null )
        aq.progress(progress).ajax(cb);
      else
        aq.ajax(cb);
      this.inAjax=1;
    }
  }

  /**
   * Success refreshes the token and reports an empty message. Any other success value is passed on
   * as the error code with the generic invalid-return text.
   */
  public void registerCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_FINISH_REGISTER;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        updateToken(status);
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Same pattern as startObtainNewbook, against the most-borrowed endpoint. Its handler reports
   * HANDLE_RANK.
   */
  public void startObtainBestbook() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/home/GlobalMostborrows",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "bestbookCallback");
        cb.method(AQuery.METHOD_GET).header("Content-Type", "application/json").header("jwt", AppUtility.getJwt() );
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Clears and refills AppUtility's best-book list from data under HANDLE_RANK. As with the other
   * list loaders, a parse error is printed and success is still reported.
   */
  public void bestbookCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(HANDLE_RANK,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      if( success==1) {
        AppUtility.getBestBooks().clear();
        try {
          AppUtility.getBestBooks().parse("data", json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        apiCallback.onApiReturn(HANDLE_RANK,success,"");
      } else {
        apiCallback.onApiReturn(HANDLE_RANK,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(HANDLE_RANK,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The book id comes from AppUtility.getCurrentBook, not from a parameter, so the book screen
   * must have set the current book first. With no current book only the debug line runs. The body
   * then carries just osinfo, and the request is still sent.
   */
  public void addOrderitem(String district,String appartment,String libcode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/borrow/GlobalReal",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "addOrderCallback");
        
        JSONObject jo=new JSONObject();
        Book bk=AppUtility.getCurrentBook();
        if( bk!=null ) {
          jo.putOpt("bookID", bk.getBookRecNo());
          jo.putOpt("district", district);
          jo.putOpt("appartment", appartment);
          jo.putOpt("libcode", libcode);
        } else {
          AQUtility.debug("Error, no current book");
        }
        OSInfo oi = new OSInfo();
        JSONObject joi= oi.buildJSON();
        jo.putOpt("osinfo",joi);
       
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
        .header("jwt", AppUtility.getJwt() )
        .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Besides 1, the codes 1054 through 1056 take the success path. For example, a reply of 1055
   * refreshes the token, clears the checked flag on the current-items list and reports error 1055
   * with an empty message. The listener must tell those cases apart by the code.
   */
  public void addOrderCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(HANDLE_ADD_ORDER,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if(  success==1 || (success>=1054 && success<=1056)) {
        updateToken(status);
        MyOrderItems myOrders=AppUtility.getMyCurrentItems();
        myOrders.setChecked(false);
        apiCallback.onApiReturn(HANDLE_ADD_ORDER,success,"");
      } else {
        // On failure the server's errormsg is appended to the prefix. If the field is missing, sr
        // stays null and Java string concatenation yields the literal text "null" after the
        // prefix.
        String sr=null;
        try {
           sr=json.getString("errormsg");
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        apiCallback.onApiReturn(HANDLE_ADD_ORDER,success,"错误消息:"+sr);
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(HANDLE_ADD_ORDER,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }  
  
  /**
   * The item id is placed straight into the path and the request uses HTTP DELETE with no body.
   * The handler reports HANDLE_CANCEL_BORROW.
   */
  public void cancelBorrowOrderitem(String itemId) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/GlobalCancelBorrow/real/%s",siteurl,itemId);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "cancelBorrowCallback");
        
        cb.method(AQuery.METHOD_DELETE).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json");         
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Both success and orderitemid must be present. A reply missing either is reported as an invalid
   * return before the success test. On success the listener's msg is the returned order item id,
   * so the caller can drop that row locally.
   */
  public void cancelBorrowCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    String itemid;
    int handle = HANDLE_CANCEL_BORROW;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        itemid=json.getString("orderitemid");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if(  success==1) {
        AppUtility.getMyOrder();
        updateToken(status);
        apiCallback.onApiReturn(handle,success,itemid);
      } else {
        String sr=null;
        try {
           sr=json.getString("errormsg");
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"错误消息:"+sr);
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }  
  
  /**
   * The bookId parameter is always what goes into the body, and the current book is only tested
   * for null. The district, apartment and library code travel with osinfo.
   */
  public void reserveOrderitem(Long bookId,String district,String appartment,String libcode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/reserve/GlobalReal",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "reserveOrderCallback");
        
        JSONObject jo=new JSONObject();
        Book bk=AppUtility.getCurrentBook();
        if( bk!=null ) {
          jo.putOpt("bookID", bookId);
          jo.putOpt("district", district);
          jo.putOpt("appartment", appartment);
          jo.putOpt("libcode", libcode);
        } else {
          jo.putOpt("bookID", bookId);
          jo.putOpt("district", district);
          jo.putOpt("appartment", appartment);
          jo.putOpt("libcode", libcode);    
        }
        OSInfo oi = new OSInfo();
        JSONObject joi= oi.buildJSON();
        jo.putOpt("osinfo",joi);
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        cb.method(AQuery.METHOD_POST)
          .header("Content-Type", "application/json").header("jwt", AppUtility.getJwt() )
            .param(AQuery.POST_ENTITY,entity);   
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Both the success and itemid fields must be present, or the reply is reported as invalid. When
   * message is blank, the errormsg field is used instead. For example,
   * {"success":1,"itemid":"7","message":" ","errormsg":"queued"} reports "queued" on success.
   */
  public void reserveOrderCallback(String url,JSONObject json, AjaxStatus status){
    int success=0; 
    String message;
    int handle = HANDLE_RESERVE_ORDER;
    
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        // The item id is read only to prove that the field exists. getString throws for a missing
        // key, which sends the reply to the invalid-return branch.
        json.getString("itemid");
        message = json.optString("message");
        // optString returns an empty string for a missing key, so trim().equals("") covers both an
        // absent and a whitespace-only message without a null check.
        if( message.trim().equals("")) {
          message=json.optString("errormsg");
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if(  success==1 ) {
        MyOrderItems myOrders=AppUtility.getMyCurrentItems();
        myOrders.setChecked(false);
        updateToken(status);
        apiCallback.onApiReturn(handle,success,message);
      } else {
        String sr=null;
        try {
           sr=json.getString("errormsg");
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"错误消息:"+sr);
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Mirrors cancelBorrowOrderitem against the reserve-cancel path: a DELETE with the item id in
   * the path. Its handler reports HANDLE_CANCEL_RESERVE.
   */
  public void cancelReserveitem(String itemId) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/GlobalCancelReserve/real/%s",siteurl,itemId);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "cancelReserveCallback");
        
        cb.method(AQuery.METHOD_DELETE).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json");         
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Same shape as cancelBorrowCallback. On success the msg is the cancelled orderitemid, and on
   * failure it is the errormsg text, or "null" when that field is absent.
   */
  public void cancelReserveCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    String itemid;
    int handle = HANDLE_CANCEL_RESERVE;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        itemid=json.getString("orderitemid");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if( success==1 ) {
        updateToken(status);
        apiCallback.onApiReturn(handle,success,itemid);
      } else {
        String sr=null;
        try {
           sr=json.getString("errormsg");
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        apiCallback.onApiReturn(ApiHelper.HANDLE_CANCEL_RESERVE,success,"错误消息:"+sr);
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  /**
   * The path includes AppUtility.user's id, so this must run after login has created the user
   * object. Its handler reports HANDLE_ACTIVE_ORDER.
   */
  public void startObtainOrderitem() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/active/%s",siteurl,AppUtility.user.getUserId());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainOrderCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The active-order list is cleared before parsing. A parse error here reports 999 and returns,
   * so the listener gets no success call and the list may be empty or partial.
   */
  public void obtainOrderCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_ACTIVE_ORDER;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        MyOrderItems myorder=AppUtility.getMyOrder();
        myorder.clear();
        
        updateToken(status);
        try {
          myorder.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"不正确的JSON格式");
          e.printStackTrace();
          return;
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Loads the current items for the logged-in user id into AppUtility's current-items list.
   * addOrderCallback and reserveOrderCallback clear that list's checked flag.
   */
  public void startObtainCurrentItems() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/currentitems/%s",siteurl,AppUtility.user.getUserId());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainCurrentItemsCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The current-items list is cleared and refilled. A parse error reports the format message under
   * the code still set to 1 and then success, so the listener sees two calls.
   */
  public void obtainCurrentItemsCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_CURRENT_ITEMS;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        MyOrderItems myCurrent=AppUtility.getMyCurrentItems();
        myCurrent.clear();
        updateToken(status);
        try {
          myCurrent.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Dashes are stripped before the connectivity check, so null dates throw NullPointerException
   * even when offline. Input shaped like "1234-56-78" becomes "12345678", and the two values are
   * placed in the path after the user id.
   */
  public void startObtainHistoryOrder(String startDate,String endDate) throws JSONException {
    String start = startDate.replaceAll("-","");
    String end = endDate.replaceAll("-","");
  
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/archive/%s/%s/%s",siteurl,AppUtility.user.getUserId(),start,end);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainHistoryOrderCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
   
  /**
   * The archived orders go into AppUtility's history-order holder through parseSingle, not parse
   * as the other order lists use. The holder is cleared first.
   */
  public void obtainHistoryOrderCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    int handle = HANDLE_ORDER_HISTORY;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        MyOrderItems myorder=AppUtility.getMyHistoryOrder();
        myorder.clear();
        updateToken(status);
        try {
          myorder.parseSingle("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Fetches the items of one archived order by the order id in the path. Its handler attaches them
   * to the order already loaded by obtainHistoryOrderCallback.
   */
  public void startObtainHistoryOrderitem(String orderId) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/order/archive/items/%s",siteurl,orderId);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainHistoryOrderitemCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json");     
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The orderid echoed in the reply decides which history order the items are saved under, through
   * saveItems. A reply without orderid reports a format error and saves nothing. The success field
   * starts unassigned here because every path that reads it sets it first.
   */
  public void obtainHistoryOrderitemCallback(String url,JSONObject json, AjaxStatus status) {
    int success;
    String orderId;
    int handle = HANDLE_ORDER_HISTORYITEMS;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,0,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        updateToken(status);
        try {
          orderId = json.getString("orderid");
        } catch (JSONException e1) {
          apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          e1.printStackTrace();
          return;
        }
        MyOrderItems myHistoryOrder=AppUtility.getMyHistoryOrder();
        try {
          myHistoryOrder.saveItems("data",json,orderId);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }  
  
  /**
   * The favourite id is formatted with %d into the path of a DELETE request. Its handler reports
   * HANDLE_DEL_FAV.
   */
  public void removeFavorite(Long favId) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/favorite/%d",siteurl,favId);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "removeFavoriteCallback");
        cb.method(AQuery.METHOD_DELETE).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Both success and favid must be present. On success the msg is favid turned into decimal text,
   * for example "15", so the caller can remove that entry from its list.
   */
  public void removeFavoriteCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    Long favid=0L;
    int handle = HANDLE_DEL_FAV;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        favid=json.getLong("favid");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if( success==1) {
        updateToken(status);
        apiCallback.onApiReturn(handle,success,""+favid);
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The body starts from the Book's own JSON. bookID, userID and userName are added and the
   * bookRecNo key is removed, so the record number is sent only under bookID. A null book or a
   * null JSON from buildJSON reports HANDLE_ADD_FAV with code 0 and returns without sending, and
   * inAjax is left untouched.
   */
  public void addFavorites(Book bk) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/favorite/byobj", siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "addFavoritesCallback");
        JSONObject jo=null;
        if( bk!=null ) {
          jo = bk.buildJSON();
          if( jo!=null ) {
            jo.putOpt("bookID", bk.getBookRecNo());
            jo.putOpt("userID", AppUtility.user.getUserId() );
            jo.putOpt("userName",AppUtility.user.getUserName());
            jo.remove("bookRecNo");
          }
        } else {
          AQUtility.debug("Error, no current book");
        }
        if( jo==null ) {
          apiCallback.onApiReturn(HANDLE_ADD_FAV,0,"没有图书");
          return;
        }
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
        .header("jwt", AppUtility.getJwt() )
        .param(AQuery.POST_ENTITY,entity);   
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax = 1;
      }
    }
  }
  
  /**
   * The new local entry is built from AppUtility.getCurrentBook at reply time, not from the Book
   * passed to addFavorites, so the two must be the same book. The favID comes from the reply and
   * is 0 when absent.
   */
  public void addFavoritesCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    int handle = HANDLE_ADD_FAV;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if( success==1) {
        updateToken(status);
        Long itemId=json.optLong("favID",0);
        
        //更新当前收藏图书列表，而不需从服务器获取
        Book bk=AppUtility.getCurrentBook();
        // With no current book the server-side favourite is kept but no local entry is added. The
        // success report still follows.
        if( bk!=null ) {
          Favorites favitem = new Favorites();
          favitem.setBookID(bk.getBookRecNo());
          favitem.setTitle(bk.getTitle());
          favitem.setAuthor(bk.getAuthor());
          favitem.setIsbn(bk.getIsbn());
          favitem.setSubject(bk.getSubject());
          favitem.setBookjpgb(bk.getBookjpgb());
          favitem.setBookjpgs(bk.getBookjpgs());
          favitem.setFavID(itemId);
          
          MyFavorites myfav=AppUtility.getMyFavs();
          myfav.add(favitem);
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Loads the user's favourites by user id. Its handler runs commonCallback before touching the
   * shared list.
   */
  public void startObtainFavorites() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/favorite/user/%s",siteurl,AppUtility.user.getUserId());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "startObtainFavoritesCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * commonCallback has already reported every non-success case. Only a reply with success 1 clears
   * the favourites list, refreshes the token and reparses. A parse failure reports 999, then
   * success follows.
   */
  public void startObtainFavoritesCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_FAVORITES;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
        MyFavorites myfavs=AppUtility.getMyFavs();
        
        myfavs.clear();
        updateToken(status);
        try {
          myfavs.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
    }
  }

  /**
   * Fetches the user's notifications by user id with a GET. removeAllNotification uses the same
   * path with DELETE.
   */
  public void startObtainNotification() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/user/%s",siteurl,AppUtility.user.getUserId());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "startObtainNotificationCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * The token is refreshed and the notification list is cleared before parsing. Parse errors are
   * reported with the returned code rather than 999, followed by the success report.
   */
  public void startObtainNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_NOTIFICATION;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        ex.printStackTrace();
        return;
      }   
      
      if( success==1) {
        updateToken(status);
        MyNotifications mynoti=AppUtility.getNotis();
        mynoti.clear();
        try {
          mynoti.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,success,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * No user id appears in this path, so the server must identify the user from the jwt header
   * alone.
   */
  public void startObtainNotificationCount() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/count",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "countNotificationCallback");
        
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Stores notifyCounts in AppUtility.unreaded. A missing count reports 999, leaves the old value
   * and still reports success.
   */
  public void countNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    
    int handle = HANDLE_NOTIFICATION_COUNT;
    int success = commonCallback(handle,url,json,status);
    if(success==1 ) {
      updateToken(status);
      try {
        AppUtility.unreaded=json.getInt("notifyCounts");
      } catch (JSONException e) {
        apiCallback.onApiReturn(handle,999,"返回格式异常。");
        e.printStackTrace();
      }
      apiCallback.onApiReturn(handle,success,"");
    }
  }
  
  /**
   * This is a PUT with a small fixed JSON body. The notification id goes into the path with %d,
   * and the body carries nothing that identifies it.
   */
  public void readNotification(Long nid)  throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/readed/%d",siteurl,nid);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "readNotificationCallback");
        JSONObject jo=new JSONObject();
       
        jo.putOpt("foo", 1);
        
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_PUT).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The id echoed as NotiID becomes the message text. For example, NotiID 42 yields "42", and a
   * missing field yields "0", which lets the listener mark that entry read.
   */
  public void readNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_NOTIFICATION_READED;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      updateToken(status);
      Long nid = json.optLong("NotiID",0);
      apiCallback.onApiReturn(handle,success,String.format("%d",nid));
    }
  }
  
  /**
   * Marks all notifications read with a PUT to the readed/all path. It uses the same fixed body as
   * readNotification.
   */
  public void readAllNotification()  throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/readed/all",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "readAllNotificationCallback");

        StringEntity entity = null;
        try {
          // The body object is built inline. putOpt returns the same JSONObject, so toString can
          // be chained.
          entity = new StringEntity(new JSONObject().putOpt("foo", 1).toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        cb.method(AQuery.METHOD_PUT).header("jwt", AppUtility.getJwt() )
              .header("Content-Type", "application/json").param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * After commonCallback, only success refreshes the token and sends an empty-message report under
   * HANDLE_NOTIFICATION_READEDALL.
   */
  public void readAllNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_NOTIFICATION_READEDALL;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      updateToken(status);
      apiCallback.onApiReturn(handle,success,"");
    }
  }
  
  /**
   * A DELETE carrying an empty JSON object "{}" as its body, with the id formatted into the path.
   */
  public void removeNotification(Long nid) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/%d",siteurl,nid);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "removeNotificationCallback");
        JSONObject jo=new JSONObject();
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_DELETE).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * On success the echoed NotiID is reported as decimal text, as in readNotificationCallback. The
   * else branch reports again with the HTTP status, after the report commonCallback has already
   * made.
   */
  public void removeNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_NOTIFICATION_REMOVED;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      updateToken(status);
      Long nid = json.optLong("NotiID",0);
      apiCallback.onApiReturn(handle,success,String.format("%d",nid));
    } else {
      apiCallback.onApiReturn(handle,success, "删除信息失败,错误:"+status.getCode()+", " +status.getMessage());      
    }
  }
  
  /**
   * Takes the user id as a parameter instead of reading AppUtility.user. It targets the same path
   * as startObtainNotification, with DELETE and an empty JSON body.
   */
  public void removeAllNotification(String userid) throws JSONException{
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/user/%s",siteurl,userid);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "removeAllNotificationCallback");
        JSONObject jo=new JSONObject();
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_DELETE).header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Success reports a fixed confirmation text. Failure adds a second report with the HTTP status
   * after commonCallback's own report.
   */
  public void removeAllNotificationCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_NOTIFICATION_DELETEALL;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      updateToken(status);
      apiCallback.onApiReturn(handle,success,"清空信息成功!");
    } else {
      apiCallback.onApiReturn(handle,success, "清空信息失败,错误:"+status.getCode()+", " +status.getMessage());      
    }
  }
  
  /**
   * Posts the book id, ISBN, class number and library code. putOpt leaves out any that are null.
   * Its handler updates AppUtility's current book.
   */
  public void obtainBookLibInfo(Long bookId,String libcode,String isbn,String classNo)  throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/books/GlobalLibinfo",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "bookLibinfoCallback");
        JSONObject jo=new JSONObject();
       
        jo.putOpt("bookID", bookId);
        jo.putOpt("isbn", isbn);
        jo.putOpt("classNo", classNo);
        jo.putOpt("libcode",libcode);
        
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
          .header("jwt", AppUtility.getJwt() )
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * commentsCount and canloanType are both read before the current book is touched, so a reply
   * missing either reports an invalid return and leaves the book unchanged. When no current book
   * is set, the data is discarded but success is still reported.
   */
  public void bookLibinfoCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_BOOK_LIBINFO;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      int count;
      String canloanType;
      try {
        count = json.getInt("commentsCount");
        canloanType=json.getString("canloanType");
        
        Book bk =AppUtility.getCurrentBook();
        if( bk!=null ) {
          bk.saveDetailInfo(json);
          bk.setCommentCount(count);
          bk.setAllowBorrowReader(canloanType);
        }
        apiCallback.onApiReturn(handle,success,"");
      } catch (JSONException e) {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
        e.printStackTrace();
      }
    }
  }

  /**
   * Changes the pickup district and apartment for the logged-in user. Unlike
   * updatePickAddressByUser, it checks connectivity, sends no mobile or verification code, and
   * reports HANDLE_UPDATE_PICKADDRESS.
   */
  public void updateUserPickAddress(String dCode,String aCode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/users/pickaddress/update",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "updateUserPickAddressCallback");
        JSONObject jo=new JSONObject();

        jo.putOpt("userId", AppUtility.user.getUserId());
        jo.putOpt("userDistrict", dCode);
        jo.putOpt("userApartment",aCode);
        
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
          .header("jwt", AppUtility.getJwt() )
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Success refreshes the token and reports an empty message. Failures were already reported
   * inside commonCallback.
   */
  public void updateUserPickAddressCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_UPDATE_PICKADDRESS;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
        updateToken(status);
        apiCallback.onApiReturn(handle,success,"");
    }
  }

  /**
   * This backend request carries no jwt header, so it relies on opId and libName alone. It is
   * guarded like the others.
   */
  public void produceBatchOrders(String opId,String libName) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/backend/producerealorders",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "produceOrderCallback");
        JSONObject jo=new JSONObject();
       
        jo.putOpt("opId", opId);
        jo.putOpt("libName", libName);
        
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Reports code 1 and an empty message on success and stores nothing. commonCallback has covered
   * the other outcomes.
   */
  public void produceOrderCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_PRODUCE_BATCHORDER;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      apiCallback.onApiReturn(handle,1,"");
    }
  }
  
  /**
   * A GET with no jwt header. Its handler replaces AppUtility's hot-word list.
   */
  public void obtainHotWords() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/social/hotword",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainHotWordCallback");
        cb.method(AQuery.METHOD_GET).header("Content-Type", "application/json");
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The shared list is cleared before the hotwords array is read. If entry i lacks hotword, the
   * loop stops and the list keeps entries 0 to i-1. For example, [{"hotword":"a"},{}] leaves ["a"]
   * and reports error 0 with an empty message.
   */
  public void obtainHotWordCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_SOCIAL_HOTWORD;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      String hotword;
      try {
        List<String> ls = AppUtility.getHotwords();
        ls.clear();
        
        JSONArray ja = json.getJSONArray("hotwords");
        for(int i=0;i<ja.length();i++) {
          hotword = ja.getJSONObject(i).getString("hotword");
          ls.add(hotword);
        }
      } catch (JSONException e) {
        apiCallback.onApiReturn(handle,0,"");
        e.printStackTrace();
        return;
      }
      apiCallback.onApiReturn(handle,1,"");
    }
  }

  /**
   * The path uses the user's card number rather than the user id. This request and the other mmlib
   * ones therefore need a card number on AppUtility.user.
   */
  public void obtainMyBorrow() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/myborrow/%s",siteurl,AppUtility.user.getCardNumber());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainMyBorrowCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * This endpoint's status field is named code, not success, so success here means code equals 1.
   * The borrow list is cleared, the token refreshed and the data reparsed. A parse error reports
   * 999 before the success report.
   */
  public void obtainMyBorrowCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_MYBORROW;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("code");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        MyBorrow myborrow = AppUtility.getMyBorrow();
        myborrow.clear();
        
        updateToken(status);
        try {
          myborrow.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The dates are placed in the path exactly as given after the card number. Unlike
   * startObtainHistoryOrder, no dashes are removed.
   */
  public void obtainMyBorrowHistory(String startDate,String endDate) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/myborrowhistory/%s/%s/%s",siteurl,
            AppUtility.user.getCardNumber(),startDate,endDate);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainMyBorrowHistoryCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Reads code as the status, clears AppUtility's borrow history and reparses data. This matches
   * obtainMyBorrowCallback step for step.
   */
  public void obtainMyBorrowHistoryCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_MYBORROW_HISTORY;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("code");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {
        MyBorrowHistory borrowHistory = AppUtility.getMyBorrowHistory();
        borrowHistory.clear();
        
        updateToken(status);
        try {
          borrowHistory.parse("data", json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * This endpoint is addressed by a query string, with Cmd and Card parameters, outside the
   * cloudils/api path. The card number is inserted without URL encoding.
   */
  public void obtainReaderInfo() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/InterlibQuery/Query?Cmd=GetReaderBaseInfo&Card=%s",siteurl,AppUtility.user.getCardNumber());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "ReaderInfoCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * When code equals 1, the whole reply object is handed to the Reader constructor and stored as
   * the current user's info. No token refresh happens on this path.
   */
  public void ReaderInfoCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_MY_INFO;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("code");
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      if( success==1 ) {

        Reader reader = new Reader(json);
        AppUtility.setMyInfo(reader);
        
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Fetches debt records and balance by card number. The handler's branches depend on the returned
   * success value.
   */
  public void obtainMyDebtRecords() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/mydebt/info/%s",siteurl,AppUtility.user.getCardNumber());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "myDebtRecordsCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Three outcomes depend on success. -1 clears the records, refills them from data and sets money
   * and debt. 1 clears the records and sets only money and debt, leaving an empty list. Any other
   * value reports the server's message. For example, {"success":1,"money":"5","debt":"0"} empties
   * the record list and stores both strings.
   */
  public void myDebtRecordsCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_MY_DEBT;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
  
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      // -1 takes the branch that parses records. Reading money or debt after the parse means a
      // missing field reports 999 with the records already refilled.
      if( success==-1 ) {
        MyDebtRecords debtRecords = AppUtility.getMyDebtRecords();
        debtRecords.clear();
        
        updateToken(status);
        try {
          debtRecords.parse("data", json);
          AppUtility.user.setMoney(json.getString("money"));
          AppUtility.user.setDebt(json.getString("debt"));
          
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else if( success==1) {
        MyDebtRecords debtRecords = AppUtility.getMyDebtRecords();
        debtRecords.clear();
        
        updateToken(status);
        try {
          AppUtility.user.setMoney(json.getString("money"));
          AppUtility.user.setDebt(json.getString("debt"));
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        String message="";
        try {
          message=json.getString("message");
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,message);
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Fetches only the balance and debt strings for the card number. Its handler reports
   * HANDLE_MY_MONEY_INFO.
   */
  public void obtainMyMoneyInfo() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/money/%s",siteurl,AppUtility.user.getCardNumber());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "myMoneyInfoCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  public void myMoneyInfoCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_MY_MONEY_INFO;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
  
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   
      // Any non-zero success, including negative values, counts as a reply worth reading. Money
      // and debt then overwrite the user's fields, and the raw code is passed on to the listener.
      if( success!=0 ) {
        try {
          AppUtility.user.setMoney(json.getString("money"));
          AppUtility.user.setDebt(json.getString("debt"));
          
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
        apiCallback.onApiReturn(handle,success,"");
      } else {
        apiCallback.onApiReturn(handle,success,"不正确的返回");
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * The reader id sent as rdid is the user's card number, and the barcode identifies the copy to
   * renew. Its handler reports HANDLE_RENEW_BOOK.
   */
  public void renewBook(String barcode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/renewbook",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "renewBookCallback");
        
        JSONObject jo=new JSONObject();
        
        try {
          jo.putOpt("rdid",AppUtility.user.getCardNumber());
          jo.putOpt("barcode", barcode);
        } catch( JSONException ex) {
          ex.printStackTrace();
        }
        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        AppUtility.getJwt();
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * The status field is statecode here. Both statecode and message must be present, and message is
   * passed through whether renewal succeeded or not. Only statecode 1 refreshes the token.
   */
  public void renewBookCallback(String url,JSONObject json, AjaxStatus status) {
    int success=0;
    int handle = HANDLE_RENEW_BOOK;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("statecode");
        String message = json.getString("message");
        if( success==1 ) {
          updateToken(status);
          apiCallback.onApiReturn(handle,success,message);

        } else {
          apiCallback.onApiReturn(handle,success,message);
        }   

      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   

    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Posts only the mobile number, which putOpt drops when it is null. Its handler reports
   * HANDLE_SEND_VERICODE.
   */
  public void sendVerifyCode(String mobile) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/notification/verifycode",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "verificaitonCallback");
        
        JSONObject jo=new JSONObject();

        jo.putOpt("mobile", mobile);
       
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json").header("jwt", AppUtility.getJwt() )
        .param(AQuery.POST_ENTITY,entity);   
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * On success the server's VerifyCode value is handed to the listener as the message, or an empty
   * string when absent. No token refresh happens here.
   */
  public void verificaitonCallback(String url,JSONObject json, AjaxStatus status) {
    int handle = HANDLE_SEND_VERICODE;
    int success = commonCallback(handle,url,json,status);
    if( success==1 ) {
      String code = json.optString("VerifyCode");
      apiCallback.onApiReturn(handle,1,code);
    } 
  }

  /**
   * Both passwords are sent exactly as passed in, and the username comes from AppUtility.user.
   * Unlike startLoginApi, no hashing happens here, so callers must pass whatever form the server
   * expects.
   */
  public void changeUserPwd(String oldpwd,String newpwd) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/users/password/update",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "changePwdCallback");
        
        JSONObject jo=new JSONObject();
        
        try {
          jo.putOpt("username", AppUtility.user.getUserName());
          jo.putOpt("oldpwd", oldpwd);
          jo.putOpt("newpwd",newpwd);
        } catch( JSONException ex) {
          ex.printStackTrace();
        }
        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        AppUtility.getJwt();
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Success refreshes the token with a success text. Code 1002 gets the wrong-old-password text,
   * and every other code the generic failure text. A missing success field reports 0 with the
   * format message.
   */
  public void changePwdCallback(String url,JSONObject json, AjaxStatus status) {
    
    int success=0;
    int handle = HANDLE_CHANGE_PASSWORD;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        if( success==1 ) {
          updateToken(status);
          apiCallback.onApiReturn(handle,success,"书香苏州密码成功！");
        }else if(success==1002){
          apiCallback.onApiReturn(handle,success,"原密码不正确，请重新输入!");
        }else{
          apiCallback.onApiReturn(handle,success,"书香苏州密码修改失败，请稍后再试!");
        }   

      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   

    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Posts the new mobile number with its verification code, so sendVerifyCode is expected to run
   * before this. Its handler reports HANDLE_CHANGE_MOBILE.
   */
  public void changeUserMobilePhone(String mobilephone, String verifyCode) throws JSONException{
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/users/mobileupdate",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "changeMobCallback");
        
        JSONObject jo=new JSONObject();
        
        try {
          jo.putOpt("mobile", mobilephone);
          jo.putOpt("VerifyCode", verifyCode);
        } catch( JSONException ex) {
          ex.printStackTrace();
        }
        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        AppUtility.getJwt();
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * Only code 1 refreshes the token and reports the success text. Every other code reports the
   * failure text with that code.
   */
  public void changeMobCallback(String url,JSONObject json, AjaxStatus status){
    int success=0;
    int handle = HANDLE_CHANGE_MOBILE;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        if( success==1 ) {
          updateToken(status);
          apiCallback.onApiReturn(handle,success,"书香苏州手机号码修改成功！");
        }else{
          apiCallback.onApiReturn(handle,success,"书香苏州手机号码修改失败，请稍后再试!");
        }   

      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
        return;
      }   

    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Paying the debt is a plain GET keyed by card number with no body. Its handler reports
   * HANDLE_PAY_DEBT.
   */
  public void payDebt() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/payDebt/%s",siteurl,AppUtility.user.getCardNumber());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "payDebtCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * The message field is required alongside success and is passed on in both branches. Without it,
   * the JSON error path reports the payment-exception text under whatever success value was read.
   */
  public void payDebtCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY_DEBT;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
  
          updateToken(status);
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"支付异常，请稍后重试");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"支付异常，请稍后重试",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The card number and order id both go into the path of a GET request. Its handler reports
   * HANDLE_BOX_PWD.
   */
  public void getBoxPwd(String orderid) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/mmlib/setboxpwd/%s/%s",siteurl,AppUtility.user.getCardNumber(),orderid);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "getBoxPwdCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * message and data are both read before the success test, so a reply lacking either, even a
   * failure reply, falls to the exception text instead of the server's message. On success the
   * listener's msg is the data value.
   */
  public void getBoxPwdCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_BOX_PWD;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        // data carries the box password.
        String data = json.getString("data");
        if( success==1 ) {
  
          updateToken(status);
          apiCallback.onApiReturn(handle,success,data);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"获取开箱密码异常，请稍后重试");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"获取开箱密码异常，请稍后重试",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * This path has no /api/ segment, unlike the other cloudils requests. The precode is sent as the
   * body.
   */
  public void getPreAddress(String precode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/preaddress/info",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "getPreAddressCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("precode", precode);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * On success the nested preaddress object is saved into AppUtility's pre-address holder before
   * the check-in text is reported. If it is missing, the inner catch reports a lookup error and
   * returns, so the success text is never sent.
   */
  public void getPreAddressCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PERADDRESS_INFO;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          try {
            JSONObject address = json.getJSONObject("preaddress");
            AppUtility.getPreAddress().savePreAddress(address);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle, success, "获取自助还书地点信息出错");
            e.printStackTrace();
            return;
          }
          
          apiCallback.onApiReturn(handle,success,"自助还书点签到成功");
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Posts the copy barcode and the precode stored by the getPreAddress step. Its handler reports
   * HANDLE_RETURN_BOOK.
   */
  public void returnBook(String barcode,String precode) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/prereturn/returnbook",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "returnBookCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("barcode", barcode);
          jo.putOpt("precode",precode);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * The server's message is reported whatever success holds, and nothing is stored locally. A
   * missing message is reported as a format error.
   */
  public void returnBookCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_RETURN_BOOK;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The reader is identified only by the jwt header. Its handler fills AppUtility's current
   * pre-return holder.
   */
  public void obtainMyCurPreReturnBook() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/prereturn/reader",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "obtainMyCurPreReturnBookCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  
  /**
   * message is required before the branch. On success the pre-return holder is cleared, the token
   * refreshed and data reparsed, and a parse error reports 999 before the message report.
   */
  public void obtainMyCurPreReturnBookCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_MY_PRERETURN_BOOK;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          
          MyCurPreReturnBook myPreReutnBook = AppUtility.getMyCurPreReturnBook();
          myPreReutnBook.clear();
          
          updateToken(status);
          try {
            myPreReutnBook.parse("data", json);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle,999,"返回格式异常。");
            e.printStackTrace();
          }
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Queries the book-shop reservation list by ISBN. Its handler fills AppUtility's shared
   * Pay4uBooks list.
   */
  public void queryPay4UBookByIsbn(String isbn) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        //网上书店预约查询
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/prePayBook",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UBookByIsbnCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("isbn", isbn);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * 1 clears the shared list and refills it from data. 0 clears it and reports the message, so an
   * empty result shows as an empty list. Any other code leaves the previous list and reports the
   * message. queryPay4UOnlineBook, the title search and the class search fill the same list, so
   * each replaces the others' results.
   */
  public void queryPay4UBookByIsbnCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_QUERY_ISBN;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          
          updateToken(status);
          try {
            payBooks.parse("data", json);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle,999,"返回格式异常。");
            e.printStackTrace();
          }
          apiCallback.onApiReturn(handle,success,message);
        } else if( success==0){
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Only the book's id and ISBN are taken from the Pay4UBook. The handler stores nothing and just
   * passes on the reply.
   */
  public void queryPay4UPre(Pay4UBook book) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/prePayBook/reserve",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UPreCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("bookid", book.getId());
          jo.putOpt("isbn",book.getIsbn());
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Passes the success code and message straight to the listener under HANDLE_PAY4U_RESERVE_BOOK.
   * A missing message field gives the format message instead.
   */
  public void queryPay4UPreCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_RESERVE_BOOK;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        apiCallback.onApiReturn(handle,success,message);

      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The page number and page size go into the path with %d. For example, curpage 2 and columns 10
   * produce ".../online/query/2/10".
   */
  public void queryPay4UOnlineBook(int curpage,int columns) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/prePayBook/online/query/%d/%d",siteurl,curpage,columns);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UOnlineBookCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Same three-way handling as queryPay4UBookByIsbnCallback, reported under
   * HANDLE_PAY4U_ONLINE_QUERY.
   */
  public void queryPay4UOnlineBookCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_ONLINE_QUERY;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          
          updateToken(status);
          try {
            payBooks.parse("data", json);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle,999,"返回格式异常。");
            e.printStackTrace();
          }
          apiCallback.onApiReturn(handle,success,message);
        } else if( success==0){
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The title, page and page size travel in a POST body here rather than in the path used by
   * queryPay4UOnlineBook.
   */
  public void queryPay4UOnlineBookByTitle(String title,int curpage,int columns) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/prePayBook/online/query/title",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UOnlineBookByTitleCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("title", title);
          jo.putOpt("curpage", curpage);
          jo.putOpt("columns", columns);

        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Same handling as the ISBN query. It reports under HANDLE_PAY4U_ONLINE_QUERY_TITLE and reuses
   * the same shared book list.
   */
  public void queryPay4UOnlineBookByTitleCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_ONLINE_QUERY_TITLE;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          
          updateToken(status);
          try {
            payBooks.parse("data", json);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle,999,"返回格式异常。");
            e.printStackTrace();
          }
          apiCallback.onApiReturn(handle,success,message);
        } else if( success==0){
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }


  /**
   * Asks whether the reader may use the mail-order service, identified by the jwt header alone.
   * Its handler reports HANDLE_PAY4U_READER_QUALIFICATION.
   */
  public void queryPay4UQualification() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/reader/qualification",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UQualificationCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * success starts at -1, so a reply with no success field is reported as -1 with the format text.
   * Only 0 and 1 are reported with the server's message. Any other value, such as 2, produces no
   * report at all.
   */
  public void queryPay4UQualificationCallback(String url,JSONObject json, AjaxStatus status) {
    int success = -1;
    int handle = HANDLE_PAY4U_READER_QUALIFICATION;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==0 || success==1 ) {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * The book id is an int here, while other reservation methods use Long or a Pay4UBook. Its
   * handler passes the server's reply straight through.
   */
  public void queryPay4UOnlinePre(int bookid) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/prePayBook/online/reserve",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4UOnlinePreCallback");
        
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("bookid", bookid);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Passes the success code and message straight through under HANDLE_PAY4U_ONLINE_RESERVE_BOOK
   * and stores nothing.
   */
  public void queryPay4UOnlinePreCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_ONLINE_RESERVE_BOOK;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        apiCallback.onApiReturn(handle,success,message);
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  /**
   * Fetches the rules text with a GET. Its handler stores it in the shared Pay4uBooks holder.
   */
  public void queryPay4URule() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/rules",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4URuleCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * message and data are both required. Only success 1 stores data as the rules text and reports.
   * Other codes produce no report.
   */
  public void queryPay4URuleCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_RULE;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        String data = json.getString("data");
        if( success==1 ) {
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.setRules(data);
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Loads the list of book classes for the shop. Its handler parses it into AppUtility's class
   * holder.
   */
  public void queryPay4Classes() throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u//book/classes",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4ClassesCallback");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * The class holder is parsed without being cleared first, and a parse error is only printed.
   * What repeated calls leave in the holder therefore depends on its parse method. Codes other
   * than 1 produce no report.
   */
  public void queryPay4ClassesCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_PAY4U_CLASSES;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          Pay4uBookClasses payBookClasses = AppUtility.getPayBookClasses();
          try {
            payBookClasses.parse("data", json);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * Posts the class name with the page number and page size. The handler refills the same shared
   * book list as the other shop queries.
   */
  public void queryPay4ClassesBook(String classes,int page,int pageSize) throws JSONException {
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/pay4u/book/class",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "queryPay4ClassesBookCallback");
        JSONObject jo=new JSONObject();

        try {
          jo.putOpt("classname", classes);
          jo.putOpt("curPage", page);
          jo.putOpt("pageColumns", pageSize);

        } catch (JSONException e1) {
          e1.printStackTrace();
        }

        StringEntity entity=null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        
        cb.method(AQuery.METHOD_POST)
          .header("jwt", AppUtility.getJwt() )
          .header("Content-Type", "application/json")
          .param(AQuery.POST_ENTITY,entity);
        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  public void queryPay4ClassesBookCallback(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    // Reports under HANDLE_PAY4U_ONLINE_QUERY, not a class-specific handle, so the listener treats
    // class results like online-query results. The 1, 0 and other-code branches match
    // queryPay4UBookByIsbnCallback.
    int handle = HANDLE_PAY4U_ONLINE_QUERY;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        String message = json.getString("message");
        if( success==1 ) {
          
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          
          updateToken(status);
          try {
            payBooks.parse("data", json);
          } catch (JSONException e) {
            apiCallback.onApiReturn(handle,999,"返回格式异常。");
            e.printStackTrace();
          }
          apiCallback.onApiReturn(handle,success,message);
        } else if( success==0){
          Pay4uBooks payBooks = AppUtility.getPayBooks();
          payBooks.clear();
          apiCallback.onApiReturn(handle,success,message);
        } else {
          apiCallback.onApiReturn(handle,success,message);
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  //支付宝还款请求
  public void payDebtUseAlipay() throws JSONException{
    // A GET keyed by card number. Its handler is alipayDebt, which decrypts the returned payment
    // info before storing it.
    if( 1==prepareApiCall() ) {
      if( inAjax!=1) {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/getpayinfo/%s",siteurl,AppUtility.user.getCardNumber());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "alipayDebt");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * Only success 1 reads data, decrypts it and parses the result as JSON into AppUtility's
   * payment-debt holder. Any failure there, including decryption, is reported under code 1 with
   * the format text. Other codes report an empty message. The outer generic catch only prints.
   */
  public void alipayDebt(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_ALIPAY_DEBT;
    inAjax=0;
    if( json!=null ) {
      try {
        success=json.getInt("success");
        if( success==1 ) {
          try{
            // The data value is read as a string and turned into bytes for the decrypting stream.
            // A missing data field lands in the inner JSON catch.
            String data = json.getString("data"); 
            // 返回的数据经过AES加密并做Base64编码
            JSONObject jsonStr = new JSONObject(AESUtil.getInstance("YOUR_AES_KEY").decryptBase64(new ByteArrayInputStream(data.getBytes())));
            AppUtility.getAlipayDebt().saveAlipayDebt(jsonStr);
            apiCallback.onApiReturn(handle,success,"");
          }catch (JSONException e) {
            e.printStackTrace();
            apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          }catch(Exception ex){
            ex.printStackTrace();
            apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          }
        } else {
          apiCallback.onApiReturn(handle,success,"");
        }
      } catch (JSONException ex) {
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        ex.printStackTrace();
      } catch(Exception e){
        e.printStackTrace();
      }
    } else { // if (json != null)
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  //豆瓣书评
  public void getDoubanComment(String isbn)throws JSONException {
    // Uses a fixed external URL, not the stored site URL. The ISBN is the only value inserted by
    // String.format, so it must not contain characters that break the query string.
    if( 1==prepareApiCall() ) {
      if( inAjax!=1 ) {
        String siteurl = "http://api.douban.com/book/subject/isbn/%s/reviews?alt=json&apikey=YOUR_DOUBAN_API_KEY";
        String url = String.format(siteurl,isbn);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "parseDoubanComment");
        cb.method(AQuery.METHOD_GET).header("jwt", AppUtility.getJwt() ).header("Content-Type", "application/json");        
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }

  /**
   * This reply has no success field. Parsing the entry array is the only test, and success becomes
   * 1 only after it completes. A null reply is reported without a toast, unlike the other
   * handlers.
   */
  public void parseDoubanComment(String url,JSONObject json, AjaxStatus status) {
    int success = 0;
    int handle = HANDLE_DOUBAN_COMMENT;
    inAjax=0;
    if( json!=null ) {
      try {
        AppUtility.getDouBanComments().clear();
        AppUtility.getDouBanComments().parse("entry",json);
        success =1;
        apiCallback.onApiReturn(handle,success,"");
      }catch(JSONException e){
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        e.printStackTrace();
      }
    } else { // if (json != null)
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  /**
   * No inAjax test is made, so feedback can be sent while another request is pending. inAjax is
   * still set afterwards. The question text is omitted from the body by putOpt when it is null.
   */
  public void submitFeedback(String question, byte[] photo) throws JSONException{
    if( 1==prepareApiCall() ) {
      {
        String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
        String url = String.format("%s/cloudils/api/feedback/submit",siteurl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.url(url).type(JSONObject.class).weakHandler(this, "feedbackCallback");
        
        JSONObject jo=new JSONObject();
       
        jo.putOpt("questiondesc", question);
        // The photo goes as Base64 text; with none, the key is left out.
        jo.putOpt("photo", photo == null ? null : android.util.Base64.encodeToString(photo, android.util.Base64.NO_WRAP));
        StringEntity entity = null;
        try {
          entity = new StringEntity(jo.toString(),HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
  
        cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
            .header("jwt", AppUtility.getJwt() )
          .param(AQuery.POST_ENTITY,entity);
        if( progress!=null )
          aq.progress(progress).ajax(cb);
        else
          aq.ajax(cb);
        this.inAjax=1;
      }
    }
  }
  /**
   * Reports a fixed thank-you text for success 1 and a fixed retry text for any other code.
   * Nothing is stored.
   */
  public void feedbackCallback(String url,JSONObject json, AjaxStatus status){
    int success =0;
    int handle = HANDLE_SUBMIT_FEEDBACK;
    inAjax = 0;
    if(json!=null){
      try{
        success = json.getInt("success");
      }catch(JSONException e){
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        e.printStackTrace();
        return;
      }
      if(success == 1 ){
        apiCallback.onApiReturn(handle, success, "您的反馈已提交成功，我们会尽快给您回复");
      }else{
        apiCallback.onApiReturn(handle, success, "您的反馈没有提交成功，请重新提交");
      }
    }else{
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }
  
  //查看反馈
  public void seeFeedback(int curPage,int pageColumns) throws JSONException {
    // Like submitFeedback, this skips the inAjax test. The page number and page size are sent as
    // the POST body.
    if( 1==prepareApiCall() ) {
      String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
      String url = String.format("%s/cloudils/api/feedback/replylist",siteurl);
      AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
      cb.url(url).type(JSONObject.class).weakHandler(this, "seeFeedbackCallback");
      
      JSONObject jo=new JSONObject();
      jo.putOpt("curPage", curPage);
      jo.putOpt("pageColumns", pageColumns);
      StringEntity entity = null;
      try {
        entity = new StringEntity(jo.toString(),HTTP.UTF_8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
      .header("jwt", AppUtility.getJwt() )
      .param(AQuery.POST_ENTITY,entity);
      if( progress!=null )
        aq.progress(progress).ajax(cb);
      else
        aq.ajax(cb);
      this.inAjax=1;
    }
  }

  /**
   * On success the reply list is cleared and refilled from data, and the listener gets a null
   * message instead of an empty string. A parse error reports 999.
   */
  public void seeFeedbackCallback(String url,JSONObject json,AjaxStatus status) {
    int success= 0;
    int handle = HANDLE_SEE_FEEDBACK;
    inAjax=0;
    if(json!=null){
      try{
        success = json.getInt("success");
        
      }catch(JSONException e){
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        e.printStackTrace();
        return;
      }
      if(success ==1 ){
        try {
          AppUtility.getFeedbackReplys().clear();
          AppUtility.getFeedbackReplys().parse("data",json);
          apiCallback.onApiReturn(handle,success,null);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,999,"返回格式异常。");
          e.printStackTrace();
        }
      }else{
        apiCallback.onApiReturn(handle, success, "没有获取到反馈信息");
      }
    }else{
      Toast.makeText(act,"错误返回",Toast.LENGTH_LONG).show();
      apiCallback.onApiReturn(handle,0,"错误:"+status.getCode()+", " +status.getMessage());
    }
  }

  //搜索图书
  public void requestSearchBookList(String bookrecno,String type,String classno,String author,String pageNo,String pageNum) throws JSONException{
    // No inAjax test is made and the progress view is never used, even when one was given. All six
    // search fields are strings, and putOpt omits any that are null.
    if(1==prepareApiCall()){
      String siteurl = PrefUtility.get("pref.siteurl","https://mylib.example");
      String url = String.format("%s/cloudils/api/search/serachBookList",siteurl);
      AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
      cb.url(url).type(JSONObject.class).weakHandler(this, "SearchBookListCallback");
      JSONObject jo = new JSONObject();
      jo.putOpt("bookrecno", bookrecno);
      jo.putOpt("type", type);
      jo.putOpt("author", author);
      jo.putOpt("pageNo", pageNo);
      jo.putOpt("pageNum", pageNum);
      jo.putOpt("classno", classno);
      StringEntity entity = null;
      try {
        entity = new StringEntity(jo.toString(),HTTP.UTF_8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // The path segment is spelled serachBookList, and the request must use exactly that spelling
      // to reach the endpoint.
      cb.method(AQuery.METHOD_POST).header("Content-Type", "application/json")
      .header("jwt", AppUtility.getJwt() )
      .param(AQuery.POST_ENTITY,entity);
      aq.ajax(cb);
      this.inAjax=1;
    }
  }
  /**
   * Success clears the search-result list inside the shared search holder, reparses data and then
   * reports with a null message. A parse error reports the format text first. Any other code
   * reports a fixed no-data text.
   */
  public void SearchBookListCallback(String url,JSONObject json,AjaxStatus status){
    int success =0;
    int handle = HANDLE_SEARCHBOOKLIST;
    inAjax =0;
    if(json!=null){
      try{
        success=json.getInt("success");
      }catch(JSONException e){
        apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
        e.printStackTrace();
        return;
      }
      if(success==1){
         try {
          AppUtility.getSearchBook().getSearchBookLists().clear();
          AppUtility.getSearchBook().parse("data",json);
        } catch (JSONException e) {
          apiCallback.onApiReturn(handle,success,"不正确的JSON格式");
          e.printStackTrace();
        }
         apiCallback.onApiReturn(handle,success,null);
      }else{
        apiCallback.onApiReturn(handle, success, "没有获取到反馈信息");
      }
    }
  }
}
