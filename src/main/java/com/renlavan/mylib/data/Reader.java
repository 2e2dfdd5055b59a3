/*
 * Fills a User from the reader-info JSON through saveUser, since the keys are the same.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 读者基本信息（GetReaderBaseInfo的返回），键与登录返回的userdata相同
 */
public class Reader extends User {

	public Reader(JSONObject json) {
		saveUser(json);
	}
}
