package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预付费购书的图书分类名
 */
public class Pay4uBookClasses {
	private final List<String> items = new ArrayList<String>();
	private boolean checked;

	public List<String> getItems() {
		return items;
	}

	public boolean isChecked() {
		return checked;
	}

	public void clear() {
		items.clear();
		checked = false;
	}

	/**
	 * Replaces the list with the strings of json[key], so a reload does not grow it.
	 */
	public void parse(String key, JSONObject json) throws JSONException {
		JSONArray ja = json.getJSONArray(key);
		items.clear();
		for (int i = 0; i < ja.length(); i++) {
			items.add(ja.getString(i));
		}
		checked = true;
	}
}
