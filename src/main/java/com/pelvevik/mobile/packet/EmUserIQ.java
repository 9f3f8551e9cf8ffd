/*
 * Serializes an account update request that carries only the nickname, password and cloud id that
 * are non-empty, each XML-escaped. Fields left null or empty are omitted, so an instance with none
 * set sends an empty account_info element.
 */
package com.pelvevik.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmUserIQ extends IQ {

	private String nick;
	private String passwd;
	private String yid;

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	
	public String getYid() {
		return yid;
	}

	public void setYid(String yid) {
		this.yid = yid;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<query xmlns='net263:update:account'>");
		// Values are only XML-escaped in this class; no base64 encoding happens here.
		buffer.append("<account_info encode='base64'>");
		if (!TextUtils.isEmpty(nick)) {
			buffer.append("<nick>" + StringUtils.escapeForXML(nick) + "</nick>");
		}
		if (!TextUtils.isEmpty(passwd)) {
			buffer.append("<passwd>" + StringUtils.escapeForXML(passwd) + "</passwd>");
		}
		if (!TextUtils.isEmpty(yid)) {
			// The yid value is sent under the pcloud element.
			buffer.append("<pcloud>" + StringUtils.escapeForXML(yid) + "</pcloud>");
		}
		buffer.append("</account_info>");
		buffer.append("</query>");
		return buffer.toString();
	}
}
