/*
 * Holds one catalogue record for a book and moves it to and from org.json objects. saveBook copies
 * sixteen descriptive fields from a JSONObject, using blanks for missing keys, and buildJSON
 * writes the same sixteen fields back under the same keys, so the two mirror each other.
 * saveDetailInfo is a separate, later step that adds the comment count, loan type and holdings
 * counts held in a LibInfo; until it runs, libInfo stays null. The remaining fields are set only
 * through their setters and take part in neither JSON path.
 */
package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书信息
 * 
 * */
public class Book extends Data implements Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Holdings counts for the book, filled by saveDetailInfo. As a non-static inner class, each
	 * instance keeps a reference to the Book that created it.
	 */
	public class LibInfo
	{
		public int totalNumber = 0;
		public int availableNumber = 0;
		/**
		 * Has no initializer but, as an int field, starts at 0 like the two counts above.
		 */
		public int reservation;
		public List<String> libAddress = new ArrayList<String>();
	}
	
	/**
	 * Of the fields below, only title, bookRecNo, author, booksize, publisher, pubdate, summary,
	 * edition, libcode, page, subject, isbn, issn, bookjpgs, bookjpgb and classno are read by
	 * saveBook and written by buildJSON. commentCount, allowBorrowReader and libInfo are set by
	 * saveDetailInfo.
	 */
	private Long marcContent;// MARC lable
	private String attachment;
	private Long bookRecNo;
	
	private String controlNo;
	private String classno;
	private String title;
	private String allowBorrowReader;
	
	private String type;
	private String price;
	private String booksize;
	
	private String page;// 页数
	private String isbn;
	private String issn;
	private String publisher;
	
	private String pubdate;// 出版日期
	private String notes;// 附注说明
	private String author;// 作者，责任者
	private String edition;// 版本
	private String subject;
	
	
	private String language;
	private String summary;
	private String unionno;
	private String address;
	private String orderNo;// 订购序号
	private String orderfor;// 订购计划
	
	private String frequency;
	private String marcformat;
	private String createMan;
	private Date createtime;
	private String checkMan;
	private Date checkTime;
	
	private String catalogMan;
	private Date catalogTime;
	private int bookState;
	private int bookSign;// 图书登记标识
	private int bookType;
	private int finish;
	
	private String libcode;
	private int bibstate;
	private String bookjpgs;
	private String bookjpgb;
	/**
	 * Null until saveDetailInfo runs, so callers of getLibInfo must check for null before reading
	 * the counts.
	 */
	private LibInfo libInfo;
	private int commentCount;

	public String getAllowBorrowReader() {
		return allowBorrowReader;
	}

	public void setAllowBorrowReader(String allowBorrowReader) {
		this.allowBorrowReader = allowBorrowReader;
	}

	public LibInfo getLibInfo() {
		return libInfo;
	}

	public void setLibInfo(LibInfo libInfo) {
		this.libInfo = libInfo;
	}

	public Long getBookRecNo() {
		return bookRecNo;
	}

	public void setBookRecNo(Long bookRecNo) {
		this.bookRecNo = bookRecNo;
	}

	public Long getMarcContent() {
		return marcContent;
	}

	public void setMarcContent(Long marcContent) {
		this.marcContent = marcContent;
	}

	public int getBookState() {
		return bookState;
	}

	public void setBookState(int bookState) {
		this.bookState = bookState;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getCreateMan() {
		return createMan;
	}

	public void setCreateMan(String createMan) {
		this.createMan = createMan;
	}

	public int getBookSign() {
		return bookSign;
	}

	public void setBookSign(int bookSign) {
		this.bookSign = bookSign;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	public int getFinish() {
		return finish;
	}

	public void setFinish(int finish) {
		this.finish = finish;
	}

	public String getCatalogMan() {
		return catalogMan;
	}

	public void setCatalogMan(String catalogMan) {
		this.catalogMan = catalogMan;
	}

	public Date getCatalogTime() {
		return catalogTime;
	}

	public void setCatalogTime(Date catalogTime) {
		this.catalogTime = catalogTime;
	}

	public String getCheckMan() {
		return checkMan;
	}

	public void setCheckMan(String checkMan) {
		this.checkMan = checkMan;
	}

	public Date getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(Date checkTime) {
		this.checkTime = checkTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getClassno() {
		return classno;
	}

	public void setClassno(String classno) {
		this.classno = classno;
	}

	public String getControlNo() {
		return controlNo;
	}

	public void setControlNo(String controlNo) {
		this.controlNo = controlNo;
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

	public String getIssn() {
		return issn;
	}

	public void setIssn(String issn) {
		this.issn = issn;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderfor() {
		return orderfor;
	}

	public void setOrderfor(String orderfor) {
		this.orderfor = orderfor;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getBooksize() {
		return booksize;
	}

	public void setBooksize(String booksize) {
		this.booksize = booksize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUnionno() {
		return unionno;
	}

	public void setUnionno(String unionno) {
		this.unionno = unionno;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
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

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getMarcformat() {
		return marcformat;
	}

	public void setMarcformat(String marcformat) {
		this.marcformat = marcformat;
	}

	public String getLibcode() {
		return libcode;
	}

	public void setLibcode(String libcode) {
		this.libcode = libcode;
	}

	public int getBibstate() {
		return bibstate;
	}

	public void setBibstate(int bibstate) {
		this.bibstate = bibstate;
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

	public Book() {
		
		// Marks the detail part as not yet loaded; saveDetailInfo replaces it with a filled
		// LibInfo.
		libInfo = null;
	}
	
	public void setCommentCount(int count) {
		this.commentCount = count;
	}

	public int getCommentCount() {
		return this.commentCount;
	}
	
	/**
	 * Fills the fields through saveBook and ignores its true/false result, so a null json leaves
	 * every field null and the caller gets only the printed stack trace.
	 */
	public Book(JSONObject json) {
		saveBook(json);
	}
	
	/**
	 * The copy comes from super.clone(). If that throws CloneNotSupportedException, the trace is
	 * printed and null is returned, so callers must allow for a null copy.
	 */
	@Override
	public Book clone() {
		Book book = null;
		try {
			book = (Book) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return book;
	}
	
	/**
	 * 
	 * 获取图书信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveBook(JSONObject json) {
		// Every read is an opt call with a default, so a missing key gives "" (or 0 for bookRecNo)
		// rather than an exception. The catch handles cases such as a null json and returns false.
		// For example, {"title":"A"} yields title "A", bookRecNo 0 and "" in every other listed
		// field.
		try {
			setTitle(json.optString("title", ""));
			// optLong gives 0 when the key is missing or its value cannot be read as a number.
			// bookRecNo is therefore never null after this call, and buildJSON always writes it.
			setBookRecNo(json.optLong("bookRecNo", 0));
			setAuthor(json.optString("author", ""));
			setBooksize(json.optString("booksize", ""));
			setPublisher(json.optString("publisher", ""));
			setPubdate(json.optString("pubdate", ""));
			setSummary(json.optString("summary", ""));
			setEdition(json.optString("edition", ""));
			setLibcode(json.optString("libcode", ""));
			setPage(json.optString("page", ""));
			setSubject(json.optString("subject", ""));
			setIsbn(json.optString("isbn", ""));
			setIssn(json.optString("issn", ""));
			setBookjpgs(json.optString("bookjpgs", ""));
			setBookjpgb(json.optString("bookjpgb", ""));
			// The JSON key is "classNo" with a capital N while the field is classno; buildJSON
			// uses the same key.
			setClassno(json.optString("classNo", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the sixteen fields that saveBook reads, under the same keys, so saveBook(buildJSON())
	 * restores them. putOpt skips null values, so fields never loaded are absent from the result;
	 * after saveBook they are "" or 0 and therefore present. Returns null if a JSONException
	 * occurs.
	 */
	public JSONObject buildJSON() {
		JSONObject bookObject = new JSONObject();
		try {
			bookObject.putOpt("bookRecNo", bookRecNo);
			bookObject.putOpt("author", author);
			bookObject.putOpt("booksize", booksize);
			bookObject.putOpt("publisher", publisher);
			bookObject.putOpt("pubdate", pubdate);
			bookObject.putOpt("summary", summary);
			bookObject.putOpt("edition", edition);
			bookObject.putOpt("libcode", libcode);
			bookObject.putOpt("page", page);
			bookObject.putOpt("subject", subject);
			bookObject.putOpt("isbn", isbn);
			bookObject.putOpt("issn", issn);
			bookObject.putOpt("bookjpgs", bookjpgs);
			bookObject.putOpt("bookjpgb", bookjpgb);
			bookObject.putOpt("title", title);
			bookObject.putOpt("classNo", classno);
		} catch (JSONException e) {
			e.printStackTrace();
			bookObject = null;
		}
		
		return bookObject;
	}
	
	/**
	 * json must be non-null: unlike saveBook, this method does not catch a NullPointerException.
	 */
	public void saveDetailInfo(JSONObject json) {
		// A fresh LibInfo is created before anything is parsed, and any earlier one is discarded.
		// Even when "libinfo" is absent, the book therefore ends with zero counts and an empty
		// libAddress list rather than a null libInfo.
		this.libInfo = new LibInfo();
		setCommentCount(json.optInt("commentsCount", 0));
		// Without an explicit default, optString still returns "" for a missing key.
		setAllowBorrowReader(json.optString("canloanType"));
		
		try {
			// getJSONObject throws JSONException when "libinfo" is missing or is not an object.
			// The catch then keeps the zero counts set above, and commentCount and
			// allowBorrowReader keep the values already read.
			JSONObject jlib = json.getJSONObject("libinfo");
			// Missing count keys default to 0. For example, {"libinfo":{"totalnumber":5}} gives
			// total 5, available 0 and reservation 0.
			this.libInfo.totalNumber = jlib.optInt("totalnumber", 0);
			this.libInfo.availableNumber = jlib.optInt("available", 0);
			this.libInfo.reservation = jlib.optInt("reservation", 0);
			
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	

}
