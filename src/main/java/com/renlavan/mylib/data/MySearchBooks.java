/*
 * Caches recommended books; getSearchBookLists returns the same live list as getItems, so a change
 * made through either one is seen by both.
 */
package com.renlavan.mylib.data;

import java.util.List;

import org.json.JSONObject;

/**
 * 图书详情页的推荐图书（同类、同作者、其他读者）
 */
public class MySearchBooks extends ItemHolder<SearchBook> {

	public List<SearchBook> getSearchBookLists() {
		return getItems();
	}

	@Override
	protected SearchBook create(JSONObject json) {
		return new SearchBook(json);
	}
}
