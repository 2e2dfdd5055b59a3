/*
 * String keys naming the stored fields of a catalogue book record. Interface fields are implicitly
 * public static final, so any implementing class can use these names unqualified.
 */
package com.renlavan.mylib.base;

public interface BibliosColumn {
	//处理入库的字段
	 String AUTHOR="author";
	 String BOOKJPGS="bookjpgs";
	 String BOOKRECNO="bookRecNo";
	 String BOOKJPGB="bookjpgb";
	 String EDITION="edition";
	 String PAGE="page";
	 String NOTES="notes";
	 String BOOKSIZE="booksize";
	 String TITLE="title";
	 String LANGUAGE="language";
	 String PRICE="price";
	 String ISBN="isbn";
	 String LIBCODE="libcode";
	 String CLASSNO="classNo";
	 String OPTIME="opTime";
	 String PUBDATE="pubdate";
	 String PUBLISHER="publisher";
	 String ISSN="issn";
	 String SUMMARY="summary";
	 String SUBJECT="subject";
	 String TYPE="type";
	 String CANLOANTYPE="canloanType";
	 String UNIONNO="unionno"; 

}
