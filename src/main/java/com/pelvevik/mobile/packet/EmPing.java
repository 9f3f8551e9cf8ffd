/*
 * XMPP ping IQ sent to a given address; each serialisation also writes a keep-alive log line.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.packet.IQ;

public class EmPing extends IQ {
	public EmPing(String to) {
		this.setTo(to);
	}

	@Override
	public String getChildElementXML() {
		LogTool.out("packetwriter", "KeepConnectionAlive----------------");
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}
