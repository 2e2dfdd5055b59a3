/*
 * Shares, as static fields, the local and server version numbers and the APK download address.
 */
package com.renlavan.mylib.upgrade;

public class UpdateApplication {
	    public static int localVersion =0;//本地版本号
	    public static int serverVersion = 0;//服务器版本号
	    //需要下载的服务器APK地址
	    public static String downloadUrl = "http://apk.r1.market.hiapk.com/data/upload/2014/12_01/15/com.renlavan.mylib_154850.apk";
}
