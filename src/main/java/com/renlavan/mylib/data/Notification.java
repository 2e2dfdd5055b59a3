/*
 * A notification message parsed from a server JSON object, with an id, a title, content, a
 * creation time kept as text and an int read flag.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 通知消息
 */
public class Notification extends Data {
	private static final long serialVersionUID = 1L;

	private long notiID;
	private String title;
	private String content;
	private String creatTime;
	private int read;// 0：未读

	public Notification() {}

	public Notification(JSONObject json) {
		// The boolean result is dropped; a null json leaves the strings null and the numbers 0.
		saveNotification(json);
	}

	/**
	 * 
	 * 获取通知信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveNotification(JSONObject json) {
		try {
			// The id is read from the key "NotiID", capitalised unlike the field; when absent it
			// is 0.
			setNotiID(json.optLong("NotiID", 0));
			setTitle(json.optString("title", ""));
			setContent(json.optString("content", ""));
			setCreatTime(json.optString("creatTime", ""));
			// A missing read key gives 0, the unread value, so such a notification counts as
			// unread.
			setRead(json.optInt("read", 0));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public long getNotiID() {
		return notiID;
	}
	public void setNotiID(long notiID) {
		this.notiID = notiID;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreatTime() {
		return creatTime;
	}
	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}
	public int getRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
}
