/*
 * A cached list of feedback replies, one FeedbackReply per JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 意见反馈的回复
 */
public class MyFeedbackReplys extends ItemHolder<FeedbackReply> {

	@Override
	protected FeedbackReply create(JSONObject json) {
		return new FeedbackReply(json);
	}
}
