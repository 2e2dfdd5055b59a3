package com.renlavan.mylib.enums;

/**
 * Images can be transferred in three modes: never, only on wifi, and always.
 */

public enum ImageMode {
	NEVER, WIFI, ALWAYS
}
