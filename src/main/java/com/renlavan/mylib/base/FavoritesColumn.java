/*
 * Key names for a favourite entry: BibliosColumn's book fields with BOOKRECNO as "bookID", plus
 * user and favourite ids. USERID is "userID" here but "userid" and "userId" elsewhere, and Java
 * compares these strings case-sensitively.
 */
package com.renlavan.mylib.base;

public interface FavoritesColumn {
	 String AUTHOR="author";
	 String BOOKJPGS="bookjpgs";
	 String BOOKRECNO="bookID";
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
	 String UNIONNO="unionno"; 
	 String USERID="userID";
	 String FAVID="favID";
	 String BOOKJPGB="bookjpgb";
	 String USERNAME="userName";
}
