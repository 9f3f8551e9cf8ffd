/*
 * Serializes a roster query that carries a version attribute; for example, version "5" gives
 * <query xmlns='jabber:iq:roster' ver='5'/>.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * 请求刷新好友列表
 */
public class RefreshRosterIQ extends IQ {
	private static final String TAG = RefreshRosterIQ.class.getSimpleName();
	
	private String version = "";
	private String id ="uid2";
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	
	
	public RefreshRosterIQ(String version) {
		this.version = version;
	}
	
	@Override
	public String getChildElementXML() {
		// The buffer is reused across calls, so it is emptied first.
		childXMLStringBuffer.setLength(0);
		childXMLStringBuffer.append("<query xmlns='jabber:iq:roster' ");
		childXMLStringBuffer.append("ver='");
		// Written without escaping; SetVersion can change the value before sending.
		childXMLStringBuffer.append(version);
		childXMLStringBuffer.append("'/>");
		return childXMLStringBuffer.toString();
	}
	
	
	public void SetVersion(String version) {
		this.version = version;
	}
}
