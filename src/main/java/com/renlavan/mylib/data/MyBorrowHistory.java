/*
 * A cached borrowing-history list; ItemHolder.parse calls create once per JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 借阅历史
 */
public class MyBorrowHistory extends ItemHolder<BorrowHistory> {

	@Override
	protected BorrowHistory create(JSONObject json) {
		return new BorrowHistory(json);
	}
}
