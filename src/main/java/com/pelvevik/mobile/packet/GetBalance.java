/*
 * Serializes a balance query for one user id, with an empty balance element for the reply to fill.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 获得用户余额
 * 
 */
public class GetBalance extends IQ {
	private String mUserId = null;
	
	
	/**
	 * Set through SetBalance but never written into the request.
	 */
	private String mBalance = null;
	
	public GetBalance(String userId) {
		mUserId = userId;
	}
	
	public void SetUserId(String userId) {
		mUserId = userId;
	}
	
	public void SetBalance(String balance) {
		mBalance = balance;
	}
	
	@Override
	public String getChildElementXML() {
		return "<query xmlns='net263:im:sms' action='get:balance'>" 
	           + "<userid>" + StringUtils.escapeForXML(mUserId) + "</userid><balance/>"
			   + "</query>";
	}
	
	
	
	
}
