/*
 * Holds one self-service return point. savePreAddress copies the lowercase keys precode, prename,
 * preaddress and precontactinfo into camel-case fields, with empty strings for absent keys. There
 * is no JSON constructor, so callers make an empty object and then call savePreAddress.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 自助还书点
 */
public class PreAddress extends Data {
	private static final long serialVersionUID = 1L;

	private String preCode;
	private String preName;
	private String preAddress;
	private String preContactInfo;

	public PreAddress() {}

	/**
	 * 
	 * 获取自助还书点信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean savePreAddress(JSONObject json) {
		// Absent keys are not failures; false comes only from an exception, such as a null json.
		try {
			setPreCode(json.optString("precode", ""));
			setPreName(json.optString("prename", ""));
			setPreAddress(json.optString("preaddress", ""));
			setPreContactInfo(json.optString("precontactinfo", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getPreCode() {
		return preCode;
	}
	public void setPreCode(String preCode) {
		this.preCode = preCode;
	}
	public String getPreName() {
		return preName;
	}
	public void setPreName(String preName) {
		this.preName = preName;
	}
	public String getPreAddress() {
		return preAddress;
	}
	public void setPreAddress(String preAddress) {
		this.preAddress = preAddress;
	}
	public String getPreContactInfo() {
		return preContactInfo;
	}
	public void setPreContactInfo(String preContactInfo) {
		this.preContactInfo = preContactInfo;
	}
}
