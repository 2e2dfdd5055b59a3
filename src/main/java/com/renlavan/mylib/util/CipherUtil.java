package com.renlavan.mylib.util;

public class CipherUtil {

	/**
	 * AES key for the remembered password: its getBytes() must be 16 bytes, so keep it ASCII.
	 */
	public static final String MYSEED = "MyLibAccountSeed";
}
