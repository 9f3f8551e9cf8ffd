/*
 * Serializes a presence query for a list of users. Only the part of each address before the first
 * "@" is sent, and these parts are joined by commas. Users can be supplied as a whole list or
 * added one at a time.
 */
package com.pelvevik.mobile.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class GetUsersPresenceIQ extends IQ {

	private List<String> presenceList = new ArrayList<String>();
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	

	public GetUsersPresenceIQ() {

	}



	public void setPresenceUsers(List<String> newPresenceUserList) {
		// Replaces the list outright; with a null argument, later addPresenceUser calls do nothing
		// and the users element is empty.
		this.presenceList = null;
		this.presenceList = newPresenceUserList;
	}

	public void addPresenceUser(String presenceUser) {
		if(this.presenceList != null && presenceUser != null){
			this.presenceList.add(presenceUser);
		}		
	}

	@Override
	public String getChildElementXML() {
		// The buffer is reused, so it is cleared before each build.
		childXMLStringBuffer.setLength(0);
		childXMLStringBuffer.append("<query xmlns='net263:get:presence'>");

		childXMLStringBuffer.append("<users>");
		if (presenceList != null) {
			int size = presenceList.size();
			if (size > 0) {
				for (int item = 0; item < size; item++) {
					String userString = presenceList.get(item);
					// Every entry is expected to contain "@"; for example, ["a@x", "b@y"] produces
					// "<users>a,b</users>".
					userString = userString.substring(0, userString.indexOf("@"));
					if (userString != null) {
						childXMLStringBuffer.append(userString);
						if (item != size - 1) {
							childXMLStringBuffer.append(",");
						}
					}
				}
			}
		}

		childXMLStringBuffer.append("</users>");

		childXMLStringBuffer.append("</query>");
		return childXMLStringBuffer.toString();
	}

}
