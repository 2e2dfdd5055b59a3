/*
 * Holds one book offered for prepaid purchase, read from a server JSON object. The JSON
 * constructor hands the object to savePay4UBook, which copies each key into its field through the
 * setter. Missing string keys become empty strings and missing number keys become 0.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 预付费购书的图书。剩余数 = total - done - reservenum
 */
public class Pay4UBook extends Data {
	private static final long serialVersionUID = 1L;

	private String isbn;
	private String title;
	private String author;
	private String publisher;
	private String summary;
	private String bookjpgb;
	/**
	 * Remaining copies follow the class rule: total 10, done 3 and reservenum 2 leave 5.
	 */
	private int total;
	private int done;
	private int reservenum;

	public Pay4UBook() {}

	/**
	 * Parses at once and ignores the boolean result, so after a failure the fields keep whatever
	 * was set before the exception.
	 */
	public Pay4UBook(JSONObject json) {
		savePay4UBook(json);
	}

	/**
	 * 
	 * 获取预付费图书信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean savePay4UBook(JSONObject json) {
		// The opt calls give defaults for absent keys, so only an exception, such as a null json,
		// makes this return false.
		try {
			// The id goes through the setter of Data and defaults to 0 when absent.
			setId(json.optInt("id", 0));
			setIsbn(json.optString("isbn", ""));
			setTitle(json.optString("title", ""));
			setAuthor(json.optString("author", ""));
			setPublisher(json.optString("publisher", ""));
			setSummary(json.optString("summary", ""));
			setBookjpgb(json.optString("bookjpgb", ""));
			setTotal(json.optInt("total", 0));
			setDone(json.optInt("done", 0));
			setReservenum(json.optInt("reservenum", 0));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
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
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getBookjpgb() {
		return bookjpgb;
	}
	public void setBookjpgb(String bookjpgb) {
		this.bookjpgb = bookjpgb;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getDone() {
		return done;
	}
	public void setDone(int done) {
		this.done = done;
	}
	public int getReservenum() {
		return reservenum;
	}
	public void setReservenum(int reservenum) {
		this.reservenum = reservenum;
	}
}
