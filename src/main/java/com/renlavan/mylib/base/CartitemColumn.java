/*
 * Key names for a cart item, mostly matching BibliosColumn's book fields. Here BOOKRECNO is
 * "bookID", not "bookRecNo". A class implementing both interfaces must qualify any shared name,
 * because an unqualified reference is ambiguous.
 */
package com.renlavan.mylib.base;

public interface CartitemColumn {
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
	 String OPTIME="opTime";
	 String PUBDATE="pubdate";
	 String PUBLISHER="publisher";
	 String ISSN="issn";
	 String SUMMARY="summary";
	 String SUBJECT="subject";
	 String TYPE="type";
	 String UNIONNO="unionno"; 
	 String ITEMID="itemID";
	 String ACTIVE="active";
	 String CONTROLNO="controlNo";
	 String BOOKJPGB="bookjpgb";
	 String BOOKCARTID="bookcart";
}
