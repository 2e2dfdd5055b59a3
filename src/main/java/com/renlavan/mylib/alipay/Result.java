/*
 * Extracts the resultStatus value from a raw payment result string once, at construction.
 */
package com.renlavan.mylib.alipay;

/**
 * 支付宝支付结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {

	private final String resultStatus;

	public Result(String raw) {
		String start = "resultStatus={";
		int i = raw == null ? -1 : raw.indexOf(start);
		int j = i < 0 ? -1 : raw.indexOf('}', i + start.length());
		// Example: "resultStatus={9000};memo={}" gives "9000"; a null raw, missing marker or
		// missing closing brace gives null.
		resultStatus = j < 0 ? null : raw.substring(i + start.length(), j);
	}

	/**
	 * resultStatus的值，如"9000"（成功）、"8000"（确认中）；没有时为null
	 */
	public String getResult() {
		return resultStatus;
	}
}
