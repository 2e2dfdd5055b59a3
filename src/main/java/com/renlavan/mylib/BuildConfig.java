package com.renlavan.mylib;

public final class BuildConfig {
	  public final static boolean DEBUG = true;
}
