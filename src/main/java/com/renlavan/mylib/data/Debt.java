/*
 * Holds one outstanding fee record for a reader and converts it to and from a JSONObject.
 * saveDebtRecords and buildJSON share the same six keys, so a record survives a round trip through
 * both.
 */
package com.renlavan.mylib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户欠费记录
 * 
 * */
public class Debt extends Data {

	private String barcode;
	/**
	 * The amount stays the string that was read; this class does no arithmetic on it.
	 */
	private String fee;
	private String feename;
	private String rdid;
	private String regtime;
	private String title;

	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getFee() {
		return fee;
	}
	public void setFee(String fee) {
		this.fee = fee;
	}
	public String getFeename() {
		return feename;
	}
	public void setFeename(String feename) {
		this.feename = feename;
	}
	public String getRdid() {
		return rdid;
	}
	public void setRdid(String rdid) {
		this.rdid = rdid;
	}
	public String getRegtime() {
		return regtime;
	}
	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public Debt() {}

	/**
	 * Delegates to saveDebtRecords and drops its result, so a null json leaves every field null.
	 */
	public Debt(JSONObject json) {
		saveDebtRecords(json);
	}

	/**
	 * 
	 * 获取用户欠费记录，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 *  */
	public boolean saveDebtRecords(JSONObject json) {
		try {
			setBarcode(json.optString("barcode", ""));
			setFee(json.optString("fee", ""));
			// The key is "feeName" with a capital N, matching buildJSON, while the field is
			// feename.
			setFeename(json.optString("feeName", ""));
			setRdid(json.optString("rdid", ""));
			setRegtime(json.optString("regtime", ""));
			setTitle(json.optString("title", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("barcode", barcode);
			json.putOpt("fee", fee);
			json.putOpt("feeName", feename);
			json.putOpt("rdid", rdid);
			json.putOpt("regtime", regtime);
			json.putOpt("title", title);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}

}
