/*
 * A favourited book parsed from a server JSON object. toBook converts it into a Book for code that
 * takes books. The ids are boxed Longs, but parsing always stores a value, 0 when the key is
 * absent, and getBookID unboxes with null mapped to 0.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 收藏的图书，键名见FavoritesColumn
 */
public class Favorites extends Data {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it is null only before saveFavorites or setFavID runs.
	 */
	private Long favID;
	private Long bookID;
	private String title;
	private String author;
	private String publisher;
	private String pubdate;
	private String isbn;
	private String libcode;
	private String classno;
	private String subject;
	private String summary;
	private String bookjpgs;
	private String bookjpgb;

	public Favorites() {}

	public Favorites(JSONObject json) {
		// The boolean result is dropped; on a null json every field stays null.
		saveFavorites(json);
	}

	/**
	 * 
	 * 获取收藏信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveFavorites(JSONObject json) {
		// Each key is read with an empty-string or 0 default, so a sparse reply still parses and
		// returns true.
		try {
			setFavID(json.optLong("favID", 0));
			setBookID(json.optLong("bookID", 0));
			setTitle(json.optString("title", ""));
			setAuthor(json.optString("author", ""));
			setPublisher(json.optString("publisher", ""));
			setPubdate(json.optString("pubdate", ""));
			setIsbn(json.optString("isbn", ""));
			setLibcode(json.optString("libcode", ""));
			// The class number is read from the key "classNo", with a capital N, unlike the field
			// name.
			setClassno(json.optString("classNo", ""));
			setSubject(json.optString("subject", ""));
			setSummary(json.optString("summary", ""));
			setBookjpgs(json.optString("bookjpgs", ""));
			setBookjpgb(json.optString("bookjpgb", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 转换成图书，bookRecNo取bookID
	 */
	public Book toBook() {
		// Copies field values into a new Book; favID is not carried over, and the Book's id from
		// Data stays at its default.
		Book bk = new Book();
		// bookRecNo gets the unboxed bookID, so a favourite whose bookID is null maps to record
		// number 0.
		bk.setBookRecNo(getBookID());
		bk.setLibcode(libcode);
		bk.setClassno(classno);
		bk.setIsbn(isbn);
		bk.setTitle(title);
		bk.setAuthor(author);
		bk.setPubdate(pubdate);
		bk.setPublisher(publisher);
		bk.setSubject(subject);
		bk.setSummary(summary);
		bk.setBookjpgs(bookjpgs);
		bk.setBookjpgb(bookjpgb);
		return bk;
	}

	public Long getFavID() {
		return favID;
	}
	public void setFavID(Long favID) {
		this.favID = favID;
	}
	/**
	 * A primitive long, so that comparing it with Book.getBookRecNo() compares values.
	 */
	public long getBookID() {
		// Example: a favourite made with the no-arg constructor has bookID null, so this returns 0
		// instead of throwing on unboxing.
		return bookID == null ? 0 : bookID.longValue();
	}
	public void setBookID(Long bookID) {
		this.bookID = bookID;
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
	public String getPubdate() {
		return pubdate;
	}
	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getLibcode() {
		return libcode;
	}
	public void setLibcode(String libcode) {
		this.libcode = libcode;
	}
	public String getClassno() {
		return classno;
	}
	public void setClassno(String classno) {
		this.classno = classno;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getBookjpgs() {
		return bookjpgs;
	}
	public void setBookjpgs(String bookjpgs) {
		this.bookjpgs = bookjpgs;
	}
	public String getBookjpgb() {
		return bookjpgb;
	}
	public void setBookjpgb(String bookjpgb) {
		this.bookjpgb = bookjpgb;
	}
}
