/*
 * Shared constants for the app: intent key strings, activity request and result codes, URL
 * templates for server endpoints, preference keys, SQLite table names and a page size. Every URL
 * template starts with a %s for the site base, such as DEFAULT_SITEURL, and is filled with
 * String.format. That call throws MissingFormatArgumentException when given too few arguments and
 * ignores extras. All are compile-time constants, so a changed value reaches other classes only
 * when they are recompiled.
 */
package com.renlavan.mylib.base;

public interface Constants {
	String RESULT_CODE="result.code";
	String REQUEST_CODE="request.code";
	 
	/**
	 * These result codes all fall within 1001 to 1013, clear of the 101 to 122 request codes and
	 * the 201 to 206 block.
	 */
	int RESULT_START_BORROW=1001;
	int RESULT_COMMENT=1002;
	int RESULT_LOGOUT=1003;
	int RESULT_OTHER=1009;
	int RESULT_LOGIN_SUCCESS=1010;
	int RESULT_LOGIN_FAILED=1011;
	int RESULT_SESSION_KICKOFF=1012;
	int RESULT_SESSION_TIMEOUT=1013;
	 
	//activity打开跳转
	 //首页查询类
	 int RESULT_INDEX=201;
	 /**
	  * A second result range, 201 to 206, for the home-query and library screens named in the
	  * comments above; it overlaps neither 1001 to 1013 nor 101 to 122.
	  */
	 int RESULT_QUERY=202;
	 int RESULT_TYPE=203;
	 //图书馆
	 int RESULT_MYLIB=204;
	 int RESULT_MYORDER=205;
	 int RESULT_PAY4U=206;
	 
	 /**
	  * Request codes run 101 to 122 without gaps, so the next free value is 123; REQUEST_OTHER at
	  * 999 stays outside that range.
	  */
	 int REQUEST_CONTENT=101;
	 int REQUEST_MYCART=102;
	 int REQUEST_SETTINGS=103;
	 int REQUEST_FEEDBACK=104;
	 int REQUEST_SHARE=105;
	 int REQUEST_FAVORITE=106;
	 int REQUEST_MYORDER=107;
	 int REQUEST_MYLIB=108;
	 int REQUEST_BOOKDETAIL=109;
	 int REQUEST_MYACCOUNT=110;
	 int REQUEST_PICKADDRESS=111;
	 int REQUEST_NOTIFICATION=112;
	 int REQUEST_CURRENTBORROW=113;
	 int REQUEST_BORROWHISTORY=114;
	 int REQUEST_RENEWBOOK=115;
	 int REQUEST_FINMANAGEMENT=116;
	 int REQUEST_BROWSEHISTORY=117;
	 int REQUEST_MYINFO=118;
	 int REQUEST_CHANGEPWD=119;
	 int REQUEST_CHANGEMOB=120;
	 int REQUEST_RETURNBOOK=121;
	 int REQUEST_PAY4U=122;
	 
	 int REQUEST_OTHER=999;
	 
	 /**
	  * Codes 10000 to 10005; GALLERY is 10001 and CAMERA 10002, even though CAMERA is declared
	  * first.
	  */
	 int ACTIVITY_SSO = 10000;
	 int ACTIVITY_CAMERA = 10002;
	 int ACTIVITY_GALLERY = 10001;
	 int ACTIVITY_CHECKIN = 10003;
	 int ACTIVITY_FRIENDS = 10004; 
	 int ACTIVITY_POST = 10005;
	 
	 public static final String RSC_BOOKIMG = "%s/cloudils/resources/images/books/%d.jpg";
	   
	 public static final String DEFAULT_SITEURL = "https://opac.example";
	 public static final String API_ADDRESS_PRECODE = "%s/cloudils/preaddress/info"; //地址入口
	 public static final String API_LOGIN				= "%s/cloudils/api/login";
	 public static final String API_LOGOUT				= "%s/cloudils/api/logout";
	 /**
	  * Takes two strings, the site and a picture path; the book list adapter fills it with
	  * DEFAULT_SITEURL and a path beginning with "/".
	  */
	 public static final String URL_IMGBASE = "%s/pics/htdocs/%s";
  
	 /**
	  * Preference key strings; changing one leaves values already saved under the old key
	  * unreachable.
	  */
	 public final static String PREF_NID = "aq.fb.nid";	
	 public final static String PREF_LAST_NOTI = "aq.fb.noti";
	 public final static String PREF_ACTION_ITEM = "aq.fb.item";
	 public final static String PREF_SITEURL = "pref.siteurl";
	 public final static String PREF_ABOUT = "pref.about";
	 public final static String PREF_SSO = "sf.pref.sso"; 
	 public final static String QUERY_STRING="query.sting"; 
	 public final static String QUERY_CATEGORY="query.category"; 
	 public final static String QUERY_SCOPE="query.scope";
	 public final static String QUERY_SCOPEPOS="query.scope.pos";
	 public final static String PARA_SEARCHSCOPE="searchscope";
     public final static String PARA_SEARCHSCOPE1="searchscope1";
     
     public final static String LOGIN_USERNAME="login.username";
	 public final static String LOGIN_PASSWORD="login.password";
	 public final static String LOGIN_AUTO="login.auto";
	 
	 public final static String API_HOME= "%s/cloudils/api/home";
	  public final static String API_CATEGORY= "%s/cloudils/api/home/categories";
	  public final static String API_BESTBOOK= "%s/cloudils/api/home/GlobalMostborrows";
	  public final static String API_RECOMMENDATION= "%s/cloudils/api/home/GlobalRecommends";
	  public final static String API_FEEDBACK="%s/cloudils/api/feedback";

	  public final static String API_SEND_VERICODE="%s/cloudils/api/notification/verifycode";
	  public final static String API_FINISH_REGISTER="%s/cloudils/api/finishregister";
	  public final static String API_COMMENT_COUNT= "%s/cloudils/api/%d/comments/counts";
	  public final static String API_COMMENT_BOOK= "%s/cloudils/api/%d/comments";
	  /**
	   * Has the same value as API_COMMENT_BOOK, so both constants name one endpoint.
	   */
	  public final static String API_COMMENT= API_COMMENT_BOOK;
	  /**
	   * Two %d slots after the site, filled in argument order; swapping the two ids builds a
	   * different path.
	   */
	  public final static String API_COMMENT_DELETE="%s/cloudils/api/%d/comments/%d"; //bookid,commentid
	  public final static String API_BOOK_LIBINFO = "%s/cloudils/api/books/GlobalLibinfo";
	  public final static String API_SEARCH = "%s/cloudils/api/search/GlobalByindex";
	  public final static String API_SERVER_VERSION = "%s/cloudils/api/appInfo/appVersion/%s";
	  public final static String API_SEARCH_BOOKLIST = "%s/cloudils/api/search/serachBookList";
	  public final static String API_SEARCH_CATEGORY = "%s/cloudils/api/search/GlobalCategory";
	  public final static String API_DISTRICT="%s/cloudils/api/district"; 
	  public final static String API_FAVORITE="%s/cloudils/api/favorite/byobj";
	  /**
	   * Templates whose slot is %s accept any value through its string form, while %d slots reject
	   * anything but integral types.
	   */
	  public final static String API_FAVORITE_USER="%s/cloudils/api/favorite/user/%s";
	  public final static String API_FAVORITE_DELETE="%s/cloudils/api/favorite/%d";
	  public final static String API_CART_ITEMS= "%s/cloudils/api/cart/items";
	  public final static String API_CART_ITEM= "%s/cloudils/api/cart/item";
	  public final static String API_CART_ITEM_DEL= "%s/cloudils/api/cart/item/%s";
	  public final static String API_GEN_ORDER="%s/cloudils/api/cart/userordergen";
	  public final static String API_NEWORDER_ACTIVE="%s/cloudils/api/order/active/%s";
	  /**
	   * Four %s slots in all: the site followed by three path segments, filled strictly in
	   * argument order.
	   */
	  public final static String API_NEWORDER_HISTORY="%s/cloudils/api/order/archive/%s/%s/%s";
	  public final static String API_NEWORDER_HISTORYITEMS="%s/cloudils/api/order/archive/items/%s";
	 
      public final static String API_REALORDER_RESERVE="%s/cloudils/api/order/reserve/GlobalReal";
      public final static String API_REALORDER_BORROW="%s/cloudils/api/order/borrow/GlobalReal"; 
      public final static String API_REALORDER_CANCELBORROW="%s/cloudils/api/order/GlobalCancelBorrow/real/%s"; 
      public final static String API_REALORDER_CANCELRESERVE="%s/cloudils/api/order/GlobalCancelReserve/real/%s";
      public final static String API_REALORDER_CURRENTITEMS="%s/cloudils/api/order/currentitems/%s";
	 

	  public final static String API_MY_BRROW="%s/cloudils/api/mmlib/myborrow/%s"; //我的借阅
	  public final static String API_MY_BRROW_HISTORY="%s/cloudils/api/mmlib/myborrowhistory/%s/%s/%s";
	  public final static String API_MY_MONEY_INFO="%s/cloudils/api/mmlib/money/%s";
	  public final static String API_MY_DEBT="%s/cloudils/api/mmlib/mydept/%s";
	  public final static String API_MY_DEBT_INFO="%s/cloudils/api/mmlib/mydebt/info/%s";
	  public final static String API_PAY_DEBT="%s/cloudils/api/mmlib/payDebt/%s";
	  
	  /**
	   * Unlike the cloudils templates, this one puts the card value in a query string after Card=,
	   * and String.format inserts it without URL-encoding.
	   */
	  public final static String API_MY_INFO="%s/InterlibQuery/Query?Cmd=GetReaderBaseInfo&Card=%s";
	  public final static String API_CHANGE_PWD="%s/cloudils/api/users/password/update";
	  public final static String API_CHANGE_MOBILEPHONE="%s/cloudils/api/users/mobileupdate";
	  public final static String API_RETURN_BOOK="%s/cloudils/api/prereturn/returnbook";
	  
	  public final static String API_SOCIAL_HOTWORD="%s/cloudils/api/social/hotword";
	  public final static String API_NOTIFICATION="%s/cloudils/api/notification/user/%s";
	  /**
	   * Same string as API_NOTIFICATION, so the two constants produce identical URLs for the same
	   * user value.
	   */
	  public final static String API_NOTIFICATION_DELETEALL="%s/cloudils/api/notification/user/%s";
	  public final static String API_NOTIFICATION_REMOVED="%s/cloudils/api/notification/%d";
	  public final static String API_NOTIFICATION_COUNT="%s/cloudils/api/notification/count";
	  public final static String API_NOTIFICATION_READED="%s/cloudils/api/notification/readed/%d"; 
	  public final static String API_NOTIFICATION_READEDALL="%s/cloudils/api/notification/readed/all"; 
	  
	  public final static String API_SUBMIT_FEEDBACK="%s/cloudils/api/feedback/submit";
	  public final static String API_SEE_FEEDBACK="%s/cloudils/api/feedback/replylist";
	  
	  public final static String API_RENEW_BOOK="%s/cloudils/api/mmlib/renewbook"; 
	  public final static String API_BACKEND_PRODUCEORDERS="%s/cloudils/api/backend/producerealorders";
	  
	  public final static String API_PAY4U_RULE="%s/cloudils/api/pay4u/rules"; //pay4u预购规则
	  public final static String API_PAY4U_CLASSES="%s/cloudils/api/pay4u//book/classes";//pay4u预购列表
	  public final static String API_PAY4U_QUERY_ISBN="%s/cloudils/api/pay4u/prePayBook";//pay4u根据ISBN预购
	  public final static String API_PAY4U_READER_QUALIFICATION="%s/cloudils/api/pay4u/reader/qualification";//pay4u读者信息
	  public final static String API_PAY4U_CLASSES_BOOKS="%s/cloudils/api/pay4u/book/class";//pay4u预购列表
	  public final static String API_PAY4U_PRE_BOOK="%s/cloudils/api/pay4u/prePayBook/reserve";//pay4u预购
	  
	  public final static String API_PAY4U_ONLINE_PRE_BOOK="%s/cloudils/api/pay4u/prePayBook/online/reserve";//pay4u预购
	  /**
	   * Two integral slots after the site; for example, 1 and 20 give
	   * .../prePayBook/online/query/1/20.
	   */
	  public final static String API_PAY4U_ONLINE_QUERY="%s/cloudils/api/pay4u/prePayBook/online/query/%d/%d";//pay4u查询预购
	  public final static String API_PAY4U_ONLINE_QUERY_TITLE="%s/cloudils/api/pay4u/prePayBook/online/query/title";//pay4u查询预购，模糊查询
	  
	  public final static String API_READER_CURPRERETURN_BOOKS="%s/cloudils/api/prereturn/reader";
	  public final static String API_BOX_PWD="%s/cloudils/api/mmlib/setboxpwd/%s/%s";

	  public final static String API_ALIPAY_DEBT="%s/cloudils/api/getpayinfo/%s";//accountId
	  
	  //sqlite中表名
	  public final static String SQLITE_QUERYTABLE="cachedbook";
	  /**
	   * Table name strings; renaming one changes which SQLite table later reads and writes
	   * address, leaving rows in the old table unused.
	   */
	  public final static String SQLITE_RECOMMENDTABLE="recommendbook"; 
	  public final static String SQLITE_INTERESTTABLE="interestbook"; 

	 public static final int PAGE_COUNT=4;
}
