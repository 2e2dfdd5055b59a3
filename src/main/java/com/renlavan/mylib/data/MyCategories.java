/*
 * A cached category list; each JSON object becomes one Category.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 图书分类
 */
public class MyCategories extends ItemHolder<Category> {

	@Override
	protected Category create(JSONObject json) {
		return new Category(json);
	}
}
