/*
 * Keeps the app's process-wide session in static fields: the signed-in user and its token, network
 * status, the current book, and data holders that screens share and that the getters create on
 * demand. The remembered login is kept in preferences through PrefUtility under login.auto,
 * login.username and login.password. checkMyAccount needs all three, getAccountPwd decrypts the
 * password, and clearAccount and clearAccountFlag reset them. logout clears only in-memory reader
 * state and leaves the preferences untouched. The version code and name come from the package
 * manager, with 0 or "" when the lookup fails.
 */
package com.renlavan.mylib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renlavan.mylib.data.AlipayDebt;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.MyBooks;
import com.renlavan.mylib.data.MyBorrow;
import com.renlavan.mylib.data.MyBorrowHistory;
import com.renlavan.mylib.data.MyCategories;
import com.renlavan.mylib.data.MyComments;
import com.renlavan.mylib.data.MyCurPreReturnBook;
import com.renlavan.mylib.data.MyDebtRecords;
import com.renlavan.mylib.data.MyDistricts;
import com.renlavan.mylib.data.MyDouBanComments;
import com.renlavan.mylib.data.MyFavorites;
import com.renlavan.mylib.data.MyFeedbackReplys;
import com.renlavan.mylib.data.MyNotifications;
import com.renlavan.mylib.data.MyOrderItems;
import com.renlavan.mylib.data.MySearchBooks;
import com.renlavan.mylib.data.Pay4uBookClasses;
import com.renlavan.mylib.data.Pay4uBooks;
import com.renlavan.mylib.data.PreAddress;
import com.renlavan.mylib.data.Reader;
import com.renlavan.mylib.data.User;
import com.renlavan.mylib.ui.ReturnBookInAdvanceActivity;

import org.apache.commons.codec.binary.Hex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Application-wide session state. Every holder getter creates its holder on first use and never
 * returns null. logout drops the holders that belong to the signed-in reader.
 */
public class AppUtility {

	/** 当前登录读者，null表示未登录 */
	public static User user;
	public static int prefRegister;
	/** 未读通知数 */
	public static int unreaded;

	private static String jwt;
	private static int networkStatus;
	private static Book currentBook;
	private static Reader myInfo;
	/**
	 * Final, so getHotwords always returns this one list; callers fill and clear it in place, and
	 * logout leaves it as it is.
	 */
	private static final List<String> hotwords = new ArrayList<String>();
	/**
	 * Comment holders keyed by book id; getMycomments is the only writer, no code removes entries,
	 * and logout keeps them.
	 */
	private static final Map<Long, MyComments> mycomments = new HashMap<Long, MyComments>();

	/**
	 * Null until their getter first runs. logout nulls the reader-specific holders, so the next
	 * getter call returns a new empty one; holders that logout does not name survive it.
	 */
	private static MyBooks recommend, bestBooks, queryBook;
	private static MyOrderItems myOrder, myCurrentItems, myHistoryOrder;
	private static MyFavorites myFavs;
	private static MyNotifications notis;
	private static MyBorrow myBorrow;
	private static MyBorrowHistory myBorrowHistory;
	private static MyDebtRecords myDebtRecords;
	private static MyCurPreReturnBook myCurPreReturnBook;
	private static MyDistricts districts;
	private static Pay4uBooks payBooks;
	private static Pay4uBookClasses payBookClasses;
	private static AlipayDebt alipayDebt;
	private static MyCategories categories;
	private static MyDouBanComments douBanComments;
	private static MyFeedbackReplys feedbackReplys;
	private static MySearchBooks searchBook;
	private static PreAddress preAddress;

	public static String getJwt() {
		return jwt;
	}

	public static void setJwt(String token) {
		jwt = token;
	}

	/**
	 * 百度推送的channel id，保存在偏好"push.channelid"中，没有时为""。
	 */
	public static String getChannelId() {
		return PrefUtility.get("push.channelid", "");
	}

	public static int getNetworkStatus() {
		return networkStatus;
	}

	public static void setNetworkStatus(int status) {
		networkStatus = status;
	}

	public static Book getCurrentBook() {
		return currentBook;
	}

	public static void setCurrentBook(Book book) {
		currentBook = book;
	}

	public static void resetCurrentBook() {
		currentBook = null;
	}

	public static void setMyInfo(Reader reader) {
		myInfo = reader;
	}

	public static List<String> getHotwords() {
		return hotwords;
	}

	/**
	 * 某本书的评论缓存，没有时新建
	 */
	public static MyComments getMycomments(Long bookId) {
		// Example: the first call for book 42 stores a new MyComments under 42, and later calls
		// return that same object; a null id also works, because HashMap allows a null key.
		MyComments c = mycomments.get(bookId);
		if (c == null) {
			c = new MyComments();
			mycomments.put(bookId, c);
		}
		return c;
	}

	public static MyBooks getRecommend() {
		if (recommend == null) recommend = new MyBooks();
		return recommend;
	}

	public static MyBooks getBestBooks() {
		if (bestBooks == null) bestBooks = new MyBooks();
		return bestBooks;
	}

	public static MyBooks getQueryBook() {
		if (queryBook == null) queryBook = new MyBooks();
		return queryBook;
	}

	public static MyOrderItems getMyOrder() {
		if (myOrder == null) myOrder = new MyOrderItems();
		return myOrder;
	}

	public static MyOrderItems getMyCurrentItems() {
		if (myCurrentItems == null) myCurrentItems = new MyOrderItems();
		return myCurrentItems;
	}

	public static MyOrderItems getMyHistoryOrder() {
		if (myHistoryOrder == null) myHistoryOrder = new MyOrderItems();
		return myHistoryOrder;
	}

	public static MyFavorites getMyFavs() {
		if (myFavs == null) myFavs = new MyFavorites();
		return myFavs;
	}

	public static MyNotifications getNotis() {
		if (notis == null) notis = new MyNotifications();
		return notis;
	}

	public static MyBorrow getMyBorrow() {
		if (myBorrow == null) myBorrow = new MyBorrow();
		return myBorrow;
	}

	public static MyBorrowHistory getMyBorrowHistory() {
		if (myBorrowHistory == null) myBorrowHistory = new MyBorrowHistory();
		return myBorrowHistory;
	}

	public static MyDebtRecords getMyDebtRecords() {
		if (myDebtRecords == null) myDebtRecords = new MyDebtRecords();
		return myDebtRecords;
	}

	public static MyCurPreReturnBook getMyCurPreReturnBook() {
		if (myCurPreReturnBook == null) myCurPreReturnBook = new MyCurPreReturnBook();
		return myCurPreReturnBook;
	}

	public static MyDistricts getDistricts() {
		if (districts == null) districts = new MyDistricts();
		return districts;
	}

	public static Pay4uBooks getPayBooks() {
		if (payBooks == null) payBooks = new Pay4uBooks();
		return payBooks;
	}

	public static Pay4uBookClasses getPayBookClasses() {
		if (payBookClasses == null) payBookClasses = new Pay4uBookClasses();
		return payBookClasses;
	}

	public static AlipayDebt getAlipayDebt() {
		if (alipayDebt == null) alipayDebt = new AlipayDebt();
		return alipayDebt;
	}

	public static MyCategories getCategories() {
		if (categories == null) categories = new MyCategories();
		return categories;
	}

	public static MyDouBanComments getDouBanComments() {
		if (douBanComments == null) douBanComments = new MyDouBanComments();
		return douBanComments;
	}

	public static MyFeedbackReplys getFeedbackReplys() {
		if (feedbackReplys == null) feedbackReplys = new MyFeedbackReplys();
		return feedbackReplys;
	}

	public static MySearchBooks getSearchBook() {
		if (searchBook == null) searchBook = new MySearchBooks();
		return searchBook;
	}

	/**
	 * 自助还书地点。While a return is running, this is ReturnBookInAdvanceActivity.preaddress, so
	 * the address saved from the server is the one its fragments read.
	 */
	public static PreAddress getPreAddress() {
		if (ReturnBookInAdvanceActivity.preaddress != null) {
			return ReturnBookInAdvanceActivity.preaddress;
		}
		if (preAddress == null) preAddress = new PreAddress();
		return preAddress;
	}

	/**
	 * 是否保存了可自动登录的帐号（由MyAccountActivity的"记住我"写入）
	 */
	public static boolean checkMyAccount() {
		// All three conditions must hold: login.auto equal to "1" (an absent key counts as "0"), a
		// non-empty name, and a password that decrypts to non-empty text. A stored password that
		// fails to decrypt yields "", so the result is false.
		return "1".equals(PrefUtility.get("login.auto", "0"))
				&& getAccountName().length() > 0 && getAccountPwd().length() > 0;
	}

	public static String getAccountName() {
		return PrefUtility.get("login.username", "");
	}

	/**
	 * 保存的密码明文。It reverses MyAccountActivity.setRemember: hex text of the UTF-8 password
	 * encrypted with Cipher "AES" and the key CipherUtil.MYSEED. Returns "" when nothing can be
	 * decrypted.
	 */
	public static String getAccountPwd() {
		String pwd = PrefUtility.get("login.password", "");
		// When nothing is stored, the cipher is skipped and "" is returned at once.
		if (pwd.length() == 0) {
			return "";
		}
		try {
			// A bare "AES" uses the provider's default mode and padding, which must match the
			// transformation used for encryption; the key is MYSEED's bytes, which must be 16
			// long.
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CipherUtil.MYSEED.getBytes(), "AES"));
			// decodeHex throws on odd-length or non-hex text, which lands in the catch below; the
			// decrypted bytes are read as UTF-8, the encoding used when the password is stored.
			return new String(c.doFinal(Hex.decodeHex(pwd.toCharArray())), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 清除保存的帐号和密码
	 */
	public static void clearAccount() {
		// Writing "0" and "" behaves like removing the keys, since the readers default to those
		// values; each put commits separately.
		PrefUtility.put("login.auto", "0");
		PrefUtility.put("login.username", "");
		PrefUtility.put("login.password", "");
	}

	/**
	 * 关闭自动登录，保留帐号和密码
	 */
	public static void clearAccountFlag() {
		PrefUtility.put("login.auto", "0");
	}

	/**
	 * 退出登录：清除读者、令牌和该读者的缓存数据
	 */
	public static void logout(Context context) {
		// Only memory is reset. The remembered account and login.auto stay as they are, so
		// stopping auto-login also needs clearAccount or clearAccountFlag.
		user = null;
		jwt = null;
		unreaded = 0;
		myInfo = null;
		myOrder = null;
		myCurrentItems = null;
		myHistoryOrder = null;
		myFavs = null;
		notis = null;
		myBorrow = null;
		myBorrowHistory = null;
		myDebtRecords = null;
		myCurPreReturnBook = null;
		alipayDebt = null;
	}

	public static int getVersionCode(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null ? 0 : pi.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null || pi.versionName == null ? "" : pi.versionName;
	}

	/**
	 * Returns null when the package manager cannot find this app's own package; getVersionCode
	 * then gives 0 and getVersionName gives "".
	 */
	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
