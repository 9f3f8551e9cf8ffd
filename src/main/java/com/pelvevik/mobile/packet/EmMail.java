/*
 * Builds a complete iq asking the mail service for a user's unread mail count, and stores the
 * count and user that come back.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmMail extends IQ {
	String user;
	int unreadnum = 0;

	// xmpp连接
	private Connection myconn;

	public EmMail(Connection conn) {
		this.myconn = conn;
	}

	/**
	 * Throws NumberFormatException for text that is not numeric.
	 */
	public void setUnReadNum(String strNum) {
		unreadnum = Integer.parseInt(strNum);
	}

	public int getUnReadNum() {
		return unreadnum;
	}

	public void setUser(String strUser) {
		user = strUser;
	}

	public String getUser(String strUser) {
		return user;
	}

	public String toXML() {
		String summary = "";
		if (myconn != null && myconn.getUser() != null) {
			int index = myconn.getUser().indexOf('/');
			String[] user = myconn.getUser().substring(0, index).split("@");
			new String();
			summary = String
					.format("<iq type='get' to='%s'><query xmlns='net263im:mail:para'>"
							+ "<User>%s</User><UnReadMailNum/>" + "</query></iq>",

					user[1], user[0].replace('#', '@'));

		}

		return summary;
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
