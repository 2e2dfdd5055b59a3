/*
 * Two small helpers: a blank-string test and a short toast.
 */
package com.renlavan.mylib.push;

import android.content.Context;
import android.widget.Toast;

public class StringUtils {

	/**
	 * null或只有空白字符时为true
	 */
	public static boolean isBlank(String s) {
		// null short-circuits before trim, and strings of only spaces or tabs trim to length 0.
		return s == null || s.trim().length() == 0;
	}

	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
