package com.renlavan.mylib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtility {

	/**
	 * 把服务器的日期字符串转为显示文字。The server sends a date as epoch milliseconds in a string;
	 * that becomes "yyyy-MM-dd HH:mm". Any other text is returned unchanged, and null becomes "".
	 */
	public static String stringtoDateString(String s) {
		if (s == null) {
			return "";
		}
		String t = s.trim();
		if (!t.matches("\\d{9,}")) {
			return s;
		}
		return dateFormat(Long.parseLong(t), "yyyy-MM-dd HH:mm");
	}

	public static String dateFormat(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
