/*
 * Reads one string meta-data value from the application element of the app's own manifest through
 * PackageManager.
 */
package com.renlavan.mylib.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * 读取AndroidManifest中application的meta-data值，失败时返回null
	 */
	public static String getMetaValue(Context context, String key) {
		// A null argument returns null before any lookup.
		if (context == null || key == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application has no meta-data at all; Bundle.getString also
			// returns null for a non-string value.
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
