/*
 * Holds one borrowing log entry and converts it to and from a JSONObject. saveBorrowHistory reads
 * the generic keys data1 to data4 and named keys such as loan_time, giving "" for any missing key.
 * buildJSON writes the same keys back, so the two form a round trip. Every value, times included,
 * is kept as the text the JSON carried.
 */
package com.renlavan.mylib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借书记录
 * 
 * */
public class BorrowHistory extends Data {
	private String title;
	private String card;
	private String barcode;
	private String data4;
	private String ip;
	private String libcode;
	/**
	 * Loan and return times stay as strings; no date parsing happens in this class.
	 */
	private String loan_time;
	private String logtype;
	private String rdloginid;
	private String regtime;
	private String return_time;
	private String userid;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLibcode() {
		return libcode;
	}

	public void setLibcode(String libcode) {
		this.libcode = libcode;
	}

	public String getLoan_time() {
		return loan_time;
	}

	public void setLoan_time(String loan_time) {
		this.loan_time = loan_time;
	}

	public String getLogtype() {
		return logtype;
	}

	public void setLogtype(String logtype) {
		this.logtype = logtype;
	}

	public String getRdloginid() {
		return rdloginid;
	}

	public void setRdloginid(String rdloginid) {
		this.rdloginid = rdloginid;
	}

	public String getRegtime() {
		return regtime;
	}

	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}

	public String getReturn_time() {
		return return_time;
	}

	public void setReturn_time(String return_time) {
		this.return_time = return_time;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public BorrowHistory() {}

	/**
	 * Delegates to saveBorrowHistory and ignores its result, so a null json leaves all fields
	 * null.
	 */
	public BorrowHistory(JSONObject json) {
		saveBorrowHistory(json);
	}
	
	/**
	 * 
	 * 获取借书记录，如果不成功，返回false
	 * 
	 * @param json data1 为书名，data2 为读者证号，data3 为条码号
	 * 
	 * @return 成功返回true
	 */
	public boolean saveBorrowHistory(JSONObject json) {
		// A missing key yields "", so after a successful call no field is null. A null json raises
		// a NullPointerException, which is caught here to return false before any field is set.
		try {
			setTitle(json.optString("data1", ""));
			setCard(json.optString("data2", ""));
			setBarcode(json.optString("data3", ""));
			setData4(json.optString("data4", ""));
			// ip is read from "ipaddr", the key buildJSON writes it under.
			setIp(json.optString("ipaddr", ""));

			setLibcode(json.optString("libcode", ""));
			setLoan_time(json.optString("loan_time", ""));
			setLogtype(json.optString("logtype", ""));
			setRdloginid(json.optString("rdloginid", ""));
			setRegtime(json.optString("regtime", ""));

			setReturn_time(json.optString("return_time", ""));
			setUserid(json.optString("userid", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * putOpt drops null fields. An entry built with the default constructor and only setTitle("X")
	 * therefore produces just {"data1":"X"}. Null is returned if a JSONException occurs.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("data1", title);
			json.putOpt("data2", card);
			json.putOpt("data3", barcode);
			json.putOpt("data4", data4);
			json.putOpt("ipaddr", ip);
			json.putOpt("libcode", libcode);
			json.putOpt("loan_time", loan_time);
			json.putOpt("logtype", logtype);
			json.putOpt("rdloginid", rdloginid);
			json.putOpt("regtime", regtime);
			json.putOpt("return_time", return_time);
			json.putOpt("userid", userid);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

}
