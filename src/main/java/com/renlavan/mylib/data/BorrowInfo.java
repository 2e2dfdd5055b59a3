/*
 * Holds one loan and converts it to and from a JSONObject. saveBorrows and buildJSON use the same
 * seven keys, each matching its field name, so a record written by one is read back by the other.
 */
package com.renlavan.mylib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借书信息
 *
 */
public class BorrowInfo extends Data {

	private String barcode;
	private String duetime;
	/**
	 * Counts and dates are stored as text. optString turns a numeric JSON value into its string
	 * form, so {"loancount":3} gives "3".
	 */
	private String loancount;
	private String loandate;
	private String returndate;
	private String rulestate;
	private String title;

	public BorrowInfo() {}

	public String getBarcode() {
		return barcode;
	}


	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}


	public String getDuetime() {
		return duetime;
	}


	public void setDuetime(String duetime) {
		this.duetime = duetime;
	}


	public String getLoancount() {
		return loancount;
	}


	public void setLoancount(String loancount) {
		this.loancount = loancount;
	}


	public String getLoandate() {
		return loandate;
	}


	public void setLoandate(String loandate) {
		this.loandate = loandate;
	}


	public String getReturndate() {
		return returndate;
	}


	public void setReturndate(String returndate) {
		this.returndate = returndate;
	}


	public String getRulestate() {
		return rulestate;
	}


	public void setRulestate(String rulestate) {
		this.rulestate = rulestate;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Runs saveBorrows and discards its boolean; a null json leaves the fields null.
	 */
	public BorrowInfo(JSONObject json) {
		saveBorrows(json);
	}

	/**
	 * 
	 * 获取借书信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveBorrows(JSONObject json) {
		try {
			setBarcode(json.optString("barcode", ""));
			setDuetime(json.optString("duetime", ""));
			setLoancount(json.optString("loancount", ""));
			setLoandate(json.optString("loandate", ""));
			setReturndate(json.optString("returndate", ""));
			setRulestate(json.optString("rulestate", ""));
			setTitle(json.optString("title", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * putOpt leaves out null fields, so only loaded or set values appear. The result is null if a
	 * JSONException occurs.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("barcode", barcode);
			json.putOpt("duetime", duetime);
			json.putOpt("loancount", loancount);
			json.putOpt("loandate", loandate);
			json.putOpt("returndate", returndate);
			json.putOpt("rulestate", rulestate);
			json.putOpt("title", title);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}


}
