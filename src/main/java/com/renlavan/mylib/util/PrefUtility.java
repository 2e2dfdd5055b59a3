package com.renlavan.mylib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences. The Context is the running Application,
 * taken from android.app.ActivityThread.currentApplication() by reflection, so no screen has to
 * register one first. Without an Application, get returns the default and put does nothing.
 */
public class PrefUtility {

	public static String get(String key, String def) {
		SharedPreferences sp = prefs();
		return sp == null ? def : sp.getString(key, def);
	}

	public static void put(String key, String value) {
		SharedPreferences sp = prefs();
		if (sp != null) {
			sp.edit().putString(key, value).commit();
		}
	}

	/**
	 * 是否测试设备：始终为false。
	 */
	public static boolean isTestDevice() {
		return false;
	}

	private static SharedPreferences prefs() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return app == null ? null : PreferenceManager.getDefaultSharedPreferences(app);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
