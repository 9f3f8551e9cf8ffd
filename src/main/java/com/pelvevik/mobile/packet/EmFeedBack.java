/*
 * Sends feedback text from the current user's JID to the chat server; the text is XML-escaped into
 * a content element beside an empty userid.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.EmNetManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmFeedBack extends IQ {
	String content;

	public EmFeedBack(String content) {
		this.content = content;
		setFrom(EmNetManager.getInstance().getUserJid());
		setTo("chatserver.example");
	}

	@Override
	public String getChildElementXML() {
		String childcontent = String.format("<query xmlns='net263:im:feedback'><userid/><content>%s</content></query>", StringUtils.escapeForXML(content));
		return childcontent;
	}
}
