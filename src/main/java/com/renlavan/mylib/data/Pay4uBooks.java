/*
 * Holds the prepaid book list and a rules string; create is the hook this subclass gives
 * ItemHolder to build one Pay4UBook from each JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 预付费购书的图书列表和规则。clear()不清除规则。
 */
public class Pay4uBooks extends ItemHolder<Pay4UBook> {
	private String rules;

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	@Override
	protected Pay4UBook create(JSONObject json) {
		return new Pay4UBook(json);
	}
}
