/*
 * Callbacks for an unread mail count and for a pushed mail's user and id.
 */
package com.pelvevik.mobile.inter;

public interface EmMailInterface {
	void HandleUnReadMailCount(int count);
	void HandlePushMail(String user, String mailid);
}
