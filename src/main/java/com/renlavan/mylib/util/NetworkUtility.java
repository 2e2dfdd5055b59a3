/*
 * Maps the active network to 0 when none is connected, 1 for Wi-Fi and 2 for any other type.
 */
package com.renlavan.mylib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {

	public static final int TYPE_NOT_CONNECTED = 0;

	/**
	 * 当前网络状态：0 = 无连接，1 = WIFI，2 = 其他连接（移动网络等）。
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and an absent active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
