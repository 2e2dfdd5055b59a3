/*
 * Key names for a book awaiting pre-return; PRESTATE and PRESTATENAME hold "state" and
 * "statename", so the constant name differs from the stored key.
 */
package com.renlavan.mylib.base;

public interface CurPreReturnBookColumn {
	public static String LIBCODE="libcode";
	public static String PRECODE="precode";
	public static String PRENAME="prename";
	public static String CARD="card";
	public static String LOCALCODE="localcode";
	public static String BARCODE="barcode";
	public static String PRESTATE="state";
	public static String PRESTATENAME="statename";
	public static String PRERETURNTIME="prereturntime";
	public static String TITLE="title";
	public static String AUTHOR="author";
}
