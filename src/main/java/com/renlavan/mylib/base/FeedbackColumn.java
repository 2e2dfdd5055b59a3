/*
 * Key names for a feedback entry, covering the user's contact details, its content, the action
 * taken and its status.
 */
package com.renlavan.mylib.base;

public interface FeedbackColumn {
	 String MEMO="memo";
	 String USEREMAIL="useremail";
	 String OPTIME="opTime";
	 String ACTIONTIME="actionTime";
	 String USERMOBILE="usermobile";
	 String CONTENT="content";
	 String ACTION="action";
	 String USERDISPLAY="userdisplay";
	 String FKID="fkid";
	 String FKSTATUS="fkstatus";
}
