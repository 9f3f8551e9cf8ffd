/*
 * Set request telling the chat server whether to receive group messages, encoded as recvset 1 for
 * true and 0 for false.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmGroupMsg extends IQ {
	int recvGroupMsg;

	public EmGroupMsg(boolean recvMsg) {
		if(recvMsg){
			recvGroupMsg=1;
		}else{
			recvGroupMsg=0;
		}
		
		setType(Type.SET);
		setTo("chatserver.example");
	}

	@Override
	public String getChildElementXML() {
		String xmlMsg=String.format("<query xmlns='net263:group:mobilerecvset'><recvset>%d</recvset></query>", recvGroupMsg);
		return xmlMsg;
	}
}
