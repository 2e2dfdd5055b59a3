/*
 * Constant key names for a current loan record; the public modifiers add nothing, since interface
 * fields are public anyway.
 */
package com.renlavan.mylib.base;

public interface BorrowBooksColumn {
	public String RDID="rdid";
	public String TITLE="title";
	public String LOANDATE="loandate";
	public String DUETIME="duetime";
	public String RETURNDATE="returndate";
	public String LOANCOUNT="loancount";
	public String BARCODE="barcode";
	public String RULESTATE="rulestate";

}
