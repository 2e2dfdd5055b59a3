/*
 * Key names for a fee record, including amount, fee name and barcode.
 */
package com.renlavan.mylib.base;

public interface FinColumn {
	String RDID="rdid";
	String TITLE="title";
	String REGTIME="regtime";
	String FEE="fee";
	String BARCODE="barcode";
	String FEENAME="feeName";

}
