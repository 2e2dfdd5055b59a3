/*
 * A book category read from a server JSON object through the keys keyName and keyValue; the JSON
 * constructor parses at once.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 图书分类，键名见KvpColumn：keyName为分类名，keyValue为分类号
 */
public class Category extends Data {
	private static final long serialVersionUID = 1L;

	private String keyName;
	private String keyValue;

	public Category() {}

	public Category(JSONObject json) {
		// The boolean result is dropped, so a failed parse leaves both fields null.
		saveCategory(json);
	}

	/**
	 * 
	 * 获取分类信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveCategory(JSONObject json) {
		// A missing key yields an empty string; only a null json reaches the catch and returns
		// false.
		try {
			setKeyName(json.optString("keyName", ""));
			setKeyValue(json.optString("keyValue", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String getKeyValue() {
		return keyValue;
	}
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
}
