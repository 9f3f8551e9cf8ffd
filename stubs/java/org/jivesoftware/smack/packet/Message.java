/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java):
 * - date: child <date>yyyy-MM-dd HH:mm:ss</date>; getDate() returns its text, null when absent.
 * - fixed-group notifications: child <groupinfo xmlns='group:info'/> with the optional attributes
 *   end='true', name='NEW NAME', public='NEW NOTICE', nickjid='JID', nickname='NAME',
 *   action='subscribed|unsubscribed', role='ROLE'.
 * - push mail: child <pushmail xmlns='mail:push' from='SENDER'/>.
 * - the subject is written as <subject xml:lang='zh'>TEXT</subject> (the form SMSMessage removes).
 * These children are read from incoming messages only; this class never writes them.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

	private Type type = Type.normal;
	private String subject = null;
	private String body = null;
	private String thread = null;
	private String date = null;
	private boolean groupEnd = false;
	private String groupNewName = null;
	private String groupNewPublic = null;
	private String nickJid = null;
	private String nickName = null;
	private String groupAction = null;
	private String memberRole = null;
	private boolean pushMail = false;
	private String mailFrom = null;

	public Message() {
	}

	public Message(String to, Type type) {
		setTo(to);
		setType(type);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Smack's setType throws IllegalArgumentException on null; this stub falls back to normal.
		this.type = type == null ? Type.normal : type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	/**
	 * The text of the &lt;date&gt; child ("yyyy-MM-dd HH:mm:ss"), null when absent.
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean getGroupEnd() {
		return groupEnd;
	}

	public void setGroupEnd(boolean groupEnd) {
		this.groupEnd = groupEnd;
	}

	public boolean getGroupHasNewName() {
		return groupNewName != null;
	}

	public String getGroupNewName() {
		return groupNewName;
	}

	public void setGroupNewName(String groupNewName) {
		this.groupNewName = groupNewName;
	}

	public boolean getGroupHasNewPublic() {
		return groupNewPublic != null;
	}

	public String getGroupNewPublic() {
		return groupNewPublic;
	}

	public void setGroupNewPublic(String groupNewPublic) {
		this.groupNewPublic = groupNewPublic;
	}

	public String getNickJid() {
		return nickJid;
	}

	public void setNickJid(String nickJid) {
		this.nickJid = nickJid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGroupAction() {
		return groupAction;
	}

	public void setGroupAction(String groupAction) {
		this.groupAction = groupAction;
	}

	public String getMemberRole() {
		return memberRole;
	}

	public void setMemberRole(String memberRole) {
		this.memberRole = memberRole;
	}

	public boolean getPushMail() {
		return pushMail;
	}

	public void setPushMail(boolean pushMail) {
		this.pushMail = pushMail;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	/**
	 * Starts with "&lt;message " and holds getExtensionsXML() before &lt;/message&gt;.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message").append(getAttributesXML());
		if (type != Type.normal) {
			buf.append(" type=\"").append(type.toString()).append("\"");
		}
		buf.append(">");
		if (subject != null) {
			buf.append("<subject xml:lang='zh'>").append(StringUtils.escapeForXML(subject)).append("</subject>");
		}
		if (body != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		if (thread != null) {
			buf.append("<thread>").append(StringUtils.escapeForXML(thread)).append("</thread>");
		}
		buf.append(getExtensionsXML());
		// No error child is written even for type error; Smack's toXML appends the packet's
		// XMPPError at this point.
		buf.append("</message>");
		return buf.toString();
	}

	public static enum Type {
		normal, chat, groupchat, headline, error;

		public static Type fromString(String name) {
			if (name != null) {
				for (Type t : values()) {
					if (t.name().equals(name)) {
						return t;
					}
				}
			}
			return normal;
		}
	}
}
