/*
 * Borrow-history and browse-history keys; CARD, BARCODE and TITLE use the generic keys data2,
 * data3 and data1.
 */
package com.renlavan.mylib.base;

public interface BorrowHistoryColumn {
	//借阅记录
	String LIBCODE="libcode";
	String LOAN_TIME="loan_time";
	String RETURN_TIME="return_time";
	String LOGTYPE="logtype";
	String CARD="data2";
	String BARCODE="data3";
	String DATA4="data4";
	String TITLE="data1";
 //浏览记录
	String USERID="userid";
	String IPADDR="ipaddr";
	String REGTIME="regtime";
	String RDLOGINID="rdloginid";
}
