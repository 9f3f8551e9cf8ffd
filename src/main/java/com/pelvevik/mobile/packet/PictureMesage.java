/*
 * Adds a picserver attribute to the standard message stanza by inserting text into the opening tag
 * of the normal serialization.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.Message;

/**
 * 图片消息
 * 
 * 
 */
public class PictureMesage extends Message {
	private String pictureServer = null;

	public void SetPictureServer(String pictureServer) {
		this.pictureServer = pictureServer;
	}

	/**
	 * 在smack的message的xml中添加picServer
	 */
	@Override
	public String toXML() {
		String xmlString = super.toXML();
		StringBuffer stringBuffer = new StringBuffer(xmlString);

		String nodeString = "<message";
		int pos = stringBuffer.indexOf(nodeString);
		if (pos >= 0) {

			String picserverString = "picserver='" + pictureServer + "' ";
			// Inserts one character past "<message", after the space that follows it, and ends
			// with its own space so the next attribute stays separated.
			stringBuffer.insert(nodeString.length() + pos + 1, picserverString);
		}

		return stringBuffer.toString();
	}

}
