/*
 * Queries a user's presence, sending the local part of the JID inside a users element.
 */
package com.pelvevik.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

/**
 * 状态设置，获取
 */
public class EmPresenceIQ extends IQ {
	private String jid = null;
	private StringBuffer childXMLStringBuffer = new StringBuffer();

	public void setUserPresence(String jid) {
		this.jid = jid;
	}

	@Override
	public String getChildElementXML() {
		// Clears the reused buffer so output never accumulates across calls.
		childXMLStringBuffer.setLength(0);
		childXMLStringBuffer.append("<query xmlns='net263:get:presence'>");
		childXMLStringBuffer.append("<users>");
		// For "u1@host" the users element holds "u1"; an empty or null jid leaves it empty.
		if(!TextUtils.isEmpty(this.jid)){
			childXMLStringBuffer.append(jid.substring(0, jid.indexOf("@")));
		}
		childXMLStringBuffer.append("</users>");
		childXMLStringBuffer.append("</query>");
		return childXMLStringBuffer.toString();
	}
}
