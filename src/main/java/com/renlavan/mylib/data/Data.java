/*
 * Base of the data classes, giving each an int id that stays 0 unless set.
 */
package com.renlavan.mylib.data;

import java.io.Serializable;

/**
 * 数据类的基类。Serializable，以便数据对象可以放进Intent传递。
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
