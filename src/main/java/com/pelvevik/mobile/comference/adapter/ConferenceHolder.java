/*
 * Groups one contact's nick, phone number, jid and tree node.
 */
package com.pelvevik.mobile.comference.adapter;

import com.pelvevik.mobile.bean.Node;

public class ConferenceHolder {
	public String nick;
	public String phoneNumber;
	public Node node;
	public String jid;
}
