/*
 * Requests a verification code, sending the mobile number inside the query when one is set.
 */
package com.pelvevik.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 验证码
 *
 */
public class EmBindCodeIQ extends IQ {
	private String mobileNo;

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}
	

	@Override
	public String getChildElementXML() {
		StringBuilder builder=new StringBuilder();
		builder.append("<query xmlns='net263:getverifycode:para'>");
		// An empty or null number yields an empty query; otherwise "123" becomes
		// <mobile>123</mobile>, escaped first.
		if(!TextUtils.isEmpty(this.mobileNo)){
			builder.append("<mobile>"+StringUtils.escapeForXML(mobileNo)+"</mobile>");
		}
		builder.append("</query>");
		
		return builder.toString();
	}

}
