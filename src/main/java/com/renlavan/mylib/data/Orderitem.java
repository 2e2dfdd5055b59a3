/*
 * One book within an order, parsed from a server JSON object with empty-string defaults for text,
 * 0 for bookID and -1 for status. Order.getItemStatusMessage and Order.getOrderStatusMessage turn
 * its status code into text.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 订单中的一本图书，键名见CartitemColumn
 */
public class Orderitem extends Data {
	private static final long serialVersionUID = 1L;

	private String itemID;
	private Long bookID;
	private String libCode;
	private String title;
	private String author;
	private String publisher;
	private String bookjpgs;
	/**
	 * Boxed, so it is null before parsing; getItemStatusMessage returns an empty string for null
	 * and the unknown-status text for -1.
	 */
	private Integer status;// 0：借阅，20：预约，30：可预约
	private String getBookDate;

	public Orderitem() {}

	public Orderitem(JSONObject json) {
		// The boolean result is dropped; on a null json every field stays null.
		saveOrderitem(json);
	}

	/**
	 * 
	 * 获取订单图书信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveOrderitem(JSONObject json) {
		try {
			setItemID(json.optString("itemID", ""));
			// bookID is boxed, but parsing always stores a value, 0 when the key is absent.
			setBookID(json.optLong("bookID", 0));
			// The libCode field is read from the lowercase key "libcode".
			setLibCode(json.optString("libcode", ""));
			setTitle(json.optString("title", ""));
			setAuthor(json.optString("author", ""));
			setPublisher(json.optString("publisher", ""));
			setBookjpgs(json.optString("bookjpgs", ""));
			// A missing status is -1, which matches no known state, so no action is offered.
			setStatus(json.optInt("status", -1));
			setGetBookDate(json.optString("getBookDate", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getItemID() {
		return itemID;
	}
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	public Long getBookID() {
		return bookID;
	}
	public void setBookID(Long bookID) {
		this.bookID = bookID;
	}
	public String getLibCode() {
		return libCode;
	}
	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getBookjpgs() {
		return bookjpgs;
	}
	public void setBookjpgs(String bookjpgs) {
		this.bookjpgs = bookjpgs;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getGetBookDate() {
		return getBookDate;
	}
	public void setGetBookDate(String getBookDate) {
		this.getBookDate = getBookDate;
	}
}
