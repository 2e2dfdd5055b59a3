/*
 * Captures the device model, maker, brand, system release and SDK level from Build when
 * constructed, and buildJSON turns them into a JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Build;

/**
 * 设备和系统信息，随登录、借阅和预约请求发送
 */
public class OSInfo extends Data {
	private static final long serialVersionUID = 1L;

	/**
	 * The values are read once at construction, so a serialized instance keeps the values of the
	 * device that created it.
	 */
	private final String model = Build.MODEL;
	private final String manufacturer = Build.MANUFACTURER;
	private final String brand = Build.BRAND;
	private final String release = Build.VERSION.RELEASE;
	private final int sdkInt = Build.VERSION.SDK_INT;

	/**
	 * Null fields are omitted by putOpt. Returns null on JSONException.
	 */
	public JSONObject buildJSON() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("model", model);
			json.putOpt("manufacturer", manufacturer);
			json.putOpt("brand", brand);
			json.putOpt("release", release);
			json.put("sdkInt", sdkInt);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
}
