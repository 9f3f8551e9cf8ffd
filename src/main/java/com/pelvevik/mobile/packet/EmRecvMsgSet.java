/*
 * Builds a set request that changes one member's group message receive setting. The constructor
 * derives the group address and the sender from the group id, nickname and member JID, and toXML
 * writes the whole iq itself.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmRecvMsgSet extends IQ {
    String jid;
    String to, from;
    String recvMsgSet;

    public EmRecvMsgSet(String jid, String name, String gid, String recvMsgSet) {
        this.jid = jid;
        to = new StringBuilder(String.valueOf(gid)).append("@group.chatserver.example")
                .toString();
        String[] jids = jid.split("@");
        from = new StringBuilder(to) .append("/") .append(name)
                .append("::") .append(jids[0]).toString();
        this.recvMsgSet = recvMsgSet;
    }

    /**
     * toXML below builds the whole stanza without calling this.
     */
    @Override
	public String getChildElementXML() {
		return null;
	}

    /**
     * The values are XML escaped before insertion.
     */
    @Override
    public String toXML() {
        // Writes its own to and from fields rather than the IQ's, and emits no id attribute.
        String retStr = String
                .format("<iq to='%s' from='%s' type='set'>"
                                + "<query xmlns='net263:im:group' action='user' operate='modify'>"
                                + "<x xmlns='jabber:x:data' type='submit'>"
                                + "<item jid='%s'>"
                                + "<field var='groupuser#recvset'>"
                                + "<value>%s</value>" + "</field>"
                                + "</item>" + "</x>" + "</query>" + "</iq>", StringUtils.escapeForXML(to),
                        StringUtils.escapeForXML(from), StringUtils.escapeForXML(jid),
                        StringUtils.escapeForXML(recvMsgSet));
        return retStr;
    }
}
