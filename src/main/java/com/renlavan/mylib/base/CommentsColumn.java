/*
 * Key names for a book comment; BOOKRECNO maps to "bookId", whose case differs from the cart's
 * "bookID".
 */
package com.renlavan.mylib.base;

public interface CommentsColumn {
	 String COMMENTID="commentId";
	 String REFID="refId";
	 String COMMENTS="comments";
	 String BOOKRECNO="bookId";
	 String USERID="userId";
	 String UDISPLAY="userDisplayName";
	 String COMMENTTIME="commentTime";
	 String BOOKNAME="bookName";
}
