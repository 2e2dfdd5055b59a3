/*
 * Caches books being returned early, each filled by saveReturnBook, whose result is ignored.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 当前提前还书的图书
 */
public class MyCurPreReturnBook extends ItemHolder<CurPreReturnBook> {

	@Override
	protected CurPreReturnBook create(JSONObject json) {
		CurPreReturnBook c = new CurPreReturnBook();
		c.saveReturnBook(json);
		return c;
	}
}
