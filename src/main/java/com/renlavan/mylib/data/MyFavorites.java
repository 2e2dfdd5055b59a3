/*
 * Caches favourite books; add appends a local entry and leaves the loaded flag unchanged.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 收藏的图书
 */
public class MyFavorites extends ItemHolder<Favorites> {

	public void add(Favorites fav) {
		getItems().add(fav);
	}

	@Override
	protected Favorites create(JSONObject json) {
		return new Favorites(json);
	}
}
