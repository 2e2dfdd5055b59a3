/*
 * Holds one reader comment on a book and converts part of it to and from a JSONObject.
 * saveComments and buildJSON cover the same six fields under matching keys. commentTime, refId,
 * grade and isLike take part in neither and are set only through their setters.
 */
package com.renlavan.mylib.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Data {
	private static final long serialVersionUID = 1L;

	private Long commentId;// 评论ID
	private String userId; // 评论用户
	private String userDisplayName;
	private String bookName;// 图书名
	private Date commentTime;// 评论时间

	private Integer refId;
	private Integer grade;// 评分
	private Long bookId; // 相关图书ID
	/**
	 * Read through isLike() and written through setLike; neither JSON method touches it.
	 */
	private boolean isLike;
	private String comments;

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(Date commentTime) {
		this.commentTime = commentTime;
	}

	public Integer getRefId() {
		return refId;
	}

	public void setRefId(Integer refId) {
		this.refId = refId;
	}

	public Integer getGrade() {
		return grade;
	}

	public void setGrade(Integer grade) {
		this.grade = grade;
	}

	public Long getBookId() {
		return bookId;
	}

	public void setBookId(Long bookId) {
		this.bookId = bookId;
	}

	public boolean isLike() {
		return isLike;
	}

	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * 
	 * 获取评论 ，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveComments(JSONObject json) {
		// A null json causes a NullPointerException that is caught here, which leaves the fields
		// untouched and returns false.
		try {
			setComments(json.optString("comments", ""));
			// optLong gives 0 for a missing or non-numeric value, so commentId and bookId are
			// never null after this call. A comment loaded without an id is then written by
			// buildJSON with commentId 0, not without the key.
			setCommentId(json.optLong("commentId", 0));
			setBookName(json.optString("bookName", ""));
			setBookId(json.optLong("bookId", 0));
			setUserDisplayName(json.optString("userDisplayName", ""));
			setUserId(json.optString("userId", ""));

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Null fields are omitted, so a new comment without an id is sent without commentId. Null is
	 * returned on JSONException.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("comments", comments);
			json.putOpt("commentId", commentId);
			json.putOpt("bookName", bookName);
			json.putOpt("bookId", bookId);
			json.putOpt("userDisplayName", userDisplayName);
			json.putOpt("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

}
