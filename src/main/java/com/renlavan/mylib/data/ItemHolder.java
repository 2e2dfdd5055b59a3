package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器取得的列表数据的缓存。getItems()返回内部的列表本身，调用者可以直接修改。
 */
public abstract class ItemHolder<T> {
	private final List<T> items = new ArrayList<T>();
	private boolean checked;// 已经从服务器取得

	public List<T> getItems() {
		return items;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Empties the list and marks it as not loaded.
	 */
	public void clear() {
		items.clear();
		checked = false;
	}

	/**
	 * Appends one item per object of json[key] and marks the list as loaded. Returns only the
	 * items added by this call.
	 */
	public List<T> parse(String key, JSONObject json) throws JSONException {
		JSONArray ja = json.getJSONArray(key);
		List<T> added = new ArrayList<T>();
		for (int i = 0; i < ja.length(); i++) {
			added.add(create(ja.getJSONObject(i)));
		}
		items.addAll(added);
		checked = true;
		return added;
	}

	protected abstract T create(JSONObject json) throws JSONException;
}
