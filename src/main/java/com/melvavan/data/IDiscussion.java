/*
 * Discussion entries that track read state and expose their Discussion.
 */
package com.melvavan.data;

public interface IDiscussion extends IEtherObject {
	boolean isUnread();
	Discussion getDiscussion();
	void setRead();
}
