/*
 * Serializes a code request for a user id. GetSMSCodeParser also returns this class as an empty
 * result holder.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class GetSMSCode extends IQ {

	private String userId = null;
	
	public void SetUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append("<query xmlns='net263:im:95040' action='get:95040'>");
		stringBuffer.append("<userid>");
		// With no id set, the userid element is sent empty and the escape call is skipped.
		if (userId != null) {
			stringBuffer.append(StringUtils.escapeForXML(userId));
		}
		stringBuffer.append("</userid>");
		stringBuffer.append("</query>");
		
		return stringBuffer.toString();
	}
	
}
