/*
 * Reads one comment entry in a nested form where each text value sits under a "$t" key. It keeps
 * the summary text and the author's name.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 豆瓣书评（豆瓣API v1 alt=json 的 entry）
 */
public class DouBanComment extends Data {
	private static final long serialVersionUID = 1L;

	private String summary;
	private String peoplename;

	public DouBanComment() {}

	public DouBanComment(JSONObject json) {
		saveDouBanComment(json);
	}

	/**
	 * 
	 * 获取书评，如果不成功，返回false。读取 summary.$t 和 author.name.$t
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveDouBanComment(JSONObject json) {
		try {
			setSummary(text(json.optJSONObject("summary")));
			JSONObject author = json.optJSONObject("author");
			// author.name.$t is read in two steps, so a missing author or name gives an empty
			// string instead of an exception.
			setPeoplename(text(author == null ? null : author.optJSONObject("name")));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns node.$t, or an empty string when the node or the key is absent.
	 */
	private static String text(JSONObject node) {
		return node == null ? "" : node.optString("$t", "");
	}

	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getPeoplename() {
		return peoplename;
	}
	public void setPeoplename(String peoplename) {
		this.peoplename = peoplename;
	}
}
