/*
 * Caches a book's comments; add appends a local one without changing the loaded flag.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 一本图书的评论
 */
public class MyComments extends ItemHolder<Comment> {

	public void add(Comment comment) {
		getItems().add(comment);
	}

	@Override
	protected Comment create(JSONObject json) {
		Comment c = new Comment();
		c.saveComments(json);
		return c;
	}
}
