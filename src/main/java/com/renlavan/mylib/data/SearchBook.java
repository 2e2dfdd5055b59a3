/*
 * Parses JSON exactly as Book does and adds no fields of its own.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 图书详情页推荐的图书（同类、同作者、其他读者），键名同Book
 */
public class SearchBook extends Book {
	private static final long serialVersionUID = 1L;

	public SearchBook(JSONObject json) {
		super(json);
	}
}
