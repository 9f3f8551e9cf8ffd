/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java), in
 * <vCard xmlns='vcard-temp'>:
 * - NICKNAME; EMAIL (<EMAIL><INTERNET/><WORK/><USERID>..</USERID></EMAIL>); ORG (ORGNAME, ORGUNIT);
 *   TEL (<TEL><WORK/><VOICE/>|<CELL/><NUMBER>..</NUMBER></TEL>); PHOTO (<TYPE/>, <BINVAL>Base64</BINVAL>);
 *   setField/getField: other simple children such as <pcloud>, <acctEmail>, <mobile>.
 * - extra children <PICVER>v</PICVER> (picture version), <DESC>signature</DESC>, <TITLE>title</TITLE>.
 * - load(conn, jid) sends <iq type='get' to='jid'><vCard xmlns='vcard-temp'><PICVER>v</PICVER></vCard></iq>
 *   when this object's picture version is set and not empty, else an empty vCard element. The server
 *   answers the full card but leaves PHOTO out when that PICVER equals its stored one, and sets a new
 *   PICVER whenever a vCard set changes PHOTO.
 */
package org.jivesoftware.smackx.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

public class VCard extends IQ {

	private String nickName = null;
	private String emailWork = null;
	private String organization = null;
	private String organizationUnit = null;
	private final Map<String, String> workPhones = new LinkedHashMap<String, String>();
	private byte[] avatar = null;
	private String encodedImage = null;
	private String description = null;
	private String title = null;
	private String picVer = null;
	private final Map<String, String> otherSimpleFields = new LinkedHashMap<String, String>();

	public VCard() {
	}

	/**
	 * Gets the card of jid, sending this object's picture version; waits for the answer by id.
	 * Returns the answered card, its from = jid. Throws on an error answer or no answer in time.
	 */
	public VCard load(Connection connection, String jid) throws XMPPException {
		VCard request = new VCard();
		request.setTo(jid);
		request.setType(IQ.Type.GET);
		if (picVer != null && picVer.length() > 0) {
			request.setPicVer(picVer);
		}
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from the server.");
		}
		if (((IQ) answer).getType() == IQ.Type.ERROR) {
			throw new XMPPException("vCard of " + jid + " not available");
		}
		VCard card = answer instanceof VCard ? (VCard) answer : new VCard();
		card.setFrom(jid);
		return card;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmailWork() {
		return emailWork;
	}

	public void setEmailWork(String emailWork) {
		this.emailWork = emailWork;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	/**
	 * phoneType "VOICE", "CELL", ...; null when not set.
	 */
	public String getPhoneWork(String phoneType) {
		return workPhones.get(phoneType);
	}

	public void setPhoneWork(String phoneType, String phoneNum) {
		workPhones.put(phoneType, phoneNum);
	}

	/**
	 * The PHOTO bytes.
	 */
	public byte[] getAvatar() {
		return avatar;
	}

	/**
	 * Sets the PHOTO bytes and their Base64 text; null clears both.
	 */
	public void setAvatar(byte[] bytes) {
		avatar = bytes;
		encodedImage = bytes == null ? null : Base64.encodeBytes(bytes);
	}

	/**
	 * Sets only the in-memory bytes (the Base64 text stays); null clears them.
	 */
	public void setAvatarWithoutEncode(byte[] bytes) {
		avatar = bytes;
	}

	/**
	 * The PHOTO Base64 text.
	 */
	public String getEncodedImage() {
		return encodedImage;
	}

	public void setEncodedImage(String encodedImage) {
		this.encodedImage = encodedImage;
	}

	/**
	 * The signature (DESC).
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The picture version (PICVER).
	 */
	public String getPicVer() {
		return picVer;
	}

	public void setPicVer(String picVer) {
		this.picVer = picVer;
	}

	public String getField(String field) {
		return otherSimpleFields.get(field);
	}

	public void setField(String field, String value) {
		otherSimpleFields.put(field, value);
	}

	private static void appendText(StringBuilder buf, String element, String value) {
		if (value != null) {
			buf.append('<').append(element).append('>').append(StringUtils.escapeForXML(value)).append("</")
					.append(element).append('>');
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<vCard xmlns=\"vcard-temp\">");
		appendText(buf, "NICKNAME", nickName);
		if (emailWork != null) {
			buf.append("<EMAIL><INTERNET/><WORK/>");
			appendText(buf, "USERID", emailWork);
			buf.append("</EMAIL>");
		}
		if (organization != null || organizationUnit != null) {
			buf.append("<ORG>");
			appendText(buf, "ORGNAME", organization);
			appendText(buf, "ORGUNIT", organizationUnit);
			buf.append("</ORG>");
		}
		for (Map.Entry<String, String> phone : workPhones.entrySet()) {
			if (phone.getValue() != null) {
				buf.append("<TEL><WORK/><").append(phone.getKey()).append("/>");
				appendText(buf, "NUMBER", phone.getValue());
				buf.append("</TEL>");
			}
		}
		if (encodedImage != null) {
			buf.append("<PHOTO><TYPE>image/jpeg</TYPE>");
			appendText(buf, "BINVAL", encodedImage);
			buf.append("</PHOTO>");
		}
		appendText(buf, "TITLE", title);
		appendText(buf, "DESC", description);
		appendText(buf, "PICVER", picVer);
		for (Map.Entry<String, String> field : otherSimpleFields.entrySet()) {
			appendText(buf, field.getKey(), field.getValue());
		}
		buf.append("</vCard>");
		return buf.toString();
	}
}
