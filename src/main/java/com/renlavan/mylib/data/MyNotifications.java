/*
 * A cached notification list, one Notification built per JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 通知消息
 */
public class MyNotifications extends ItemHolder<Notification> {

	@Override
	protected Notification create(JSONObject json) {
		return new Notification(json);
	}
}
