package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书列表（新书推荐、借阅排行、查询结果）
 */
public class MyBooks extends ItemHolder<Book> {

	/**
	 * Keyword search page: like parse, but a reply without json[key] is an empty page.
	 */
	public List<Book> parse1(String key, JSONObject json) throws JSONException {
		if (!json.has(key)) {
			setChecked(true);
			return new ArrayList<Book>();
		}
		return parse(key, json);
	}

	@Override
	protected Book create(JSONObject json) {
		return new Book(json);
	}
}
