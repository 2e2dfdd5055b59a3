/*
 * Holds one reservation entry for a reader and converts it to and from a JSONObject.
 * saveReturnBook reads eleven string keys, giving "" for any that are missing, and buildJSON
 * writes the same eleven keys, so the two mirror each other. There is no JSON constructor, so
 * callers create an empty instance and then call saveReturnBook.
 */
package com.renlavan.mylib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前预约书籍
 * 
 * */
public class CurPreReturnBook extends Data {

	private static final long serialVersionUID = 1L;

	private String card;

	private String precode;
	private String prename;
	private String libcode;
	private String barcode;
	
	private String localcode;
	private String title;
	private String author;
	/**
	 * Kept as the text the JSON carried; no time parsing takes place.
	 */
	private String prereturntime;
	
	private String prestate;
	private String prestatename;

	/**
	 * 
	 * 获取当前预约书籍，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveReturnBook(JSONObject json) {
		// A null json leads to a NullPointerException, caught below, which returns false before
		// any field is set.
		try {
			setCard(json.optString("card", ""));
			setPrecode(json.optString("precode", ""));
			setPrename(json.optString("prename", ""));
			setLibcode(json.optString("libcode", ""));
			setBarcode(json.optString("barcode", ""));
			setLocalcode(json.optString("localcode", ""));
			setTitle(json.optString("title", ""));
			setAuthor(json.optString("author", ""));
			setPrereturntime(json.optString("prereturntime", ""));
			// The keys are "state" and "statename", not the field names prestate and prestatename;
			// buildJSON writes them back under the same keys.
			setPrestate(json.optString("state", ""));
			setPrestatename(json.optString("statename", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * putOpt skips null fields, so an instance that was never filled yields an empty object, while
	 * one filled by saveReturnBook yields all eleven keys. Null is returned if a JSONException
	 * occurs.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("card", card);
			json.putOpt("precode", precode);
			json.putOpt("prename", prename);
			json.putOpt("libcode", libcode);
			json.putOpt("barcode", barcode);
			json.putOpt("localcode", localcode);
			json.putOpt("title", title);
			
			json.putOpt("author", author);
			
			json.putOpt("prereturntime", prereturntime);
			json.putOpt("state", prestate);
			json.putOpt("statename", prestatename);

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getPrecode() {
		return precode;
	}

	public void setPrecode(String precode) {
		this.precode = precode;
	}

	public String getPrename() {
		return prename;
	}

	public void setPrename(String prename) {
		this.prename = prename;
	}

	public String getLibcode() {
		return libcode;
	}

	public void setLibcode(String libcode) {
		this.libcode = libcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getLocalcode() {
		return localcode;
	}

	public void setLocalcode(String localcode) {
		this.localcode = localcode;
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

	public String getPrereturntime() {
		return prereturntime;
	}

	public void setPrereturntime(String prereturntime) {
		this.prereturntime = prereturntime;
	}

	public String getPrestate() {
		return prestate;
	}

	public void setPrestate(String prestate) {
		this.prestate = prestate;
	}

	public String getPrestatename() {
		return prestatename;
	}

	public void setPrestatename(String prestatename) {
		this.prestatename = prestatename;
	}

}
