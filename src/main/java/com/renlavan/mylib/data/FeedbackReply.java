/*
 * A feedback question and its reply with a creation time, parsed from a server JSON object by the
 * JSON constructor or by saveFeedbackReply.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 意见反馈及回复
 */
public class FeedbackReply extends Data {
	private static final long serialVersionUID = 1L;

	private String questiondesc;
	private String reply;
	private long creattime;// 毫秒

	public FeedbackReply() {}

	public FeedbackReply(JSONObject json) {
		// The boolean result is dropped; a null json leaves the strings null and creattime 0.
		saveFeedbackReply(json);
	}

	/**
	 * 
	 * 获取反馈回复，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveFeedbackReply(JSONObject json) {
		// Missing text keys give empty strings, and a missing creattime gives 0 milliseconds,
		// which is the Unix epoch.
		try {
			setQuestiondesc(json.optString("questiondesc", ""));
			setReply(json.optString("reply", ""));
			setCreattime(json.optLong("creattime", 0));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getQuestiondesc() {
		return questiondesc;
	}
	public void setQuestiondesc(String questiondesc) {
		this.questiondesc = questiondesc;
	}
	public String getReply() {
		return reply;
	}
	public void setReply(String reply) {
		this.reply = reply;
	}
	public long getCreattime() {
		return creattime;
	}
	public void setCreattime(long creattime) {
		this.creattime = creattime;
	}
}
