/*
 * A cached list of current borrowings, each built as a BorrowInfo.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 当前借阅
 */
public class MyBorrow extends ItemHolder<BorrowInfo> {

	@Override
	protected BorrowInfo create(JSONObject json) {
		return new BorrowInfo(json);
	}
}
