/*
 * Null-safe emptiness test, in which a null collection counts as empty.
 */
package com.renlavan.mylib.util;

import java.util.Collection;

public class CommonUtil {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
