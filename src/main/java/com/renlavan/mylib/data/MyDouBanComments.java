/*
 * A cached list of comments, one DouBanComment parsed per JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 豆瓣书评
 */
public class MyDouBanComments extends ItemHolder<DouBanComment> {

	@Override
	protected DouBanComment create(JSONObject json) {
		return new DouBanComment(json);
	}
}
