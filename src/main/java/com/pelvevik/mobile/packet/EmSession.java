/*
 * Builds a complete session-parameter query stanza by hand and replaces the normal IQ
 * serialization. The recipient and user name come from the live connection's full user address.
 * The login type in sType is the only setter-controlled value written into the stanza; the session
 * key and bind id are only stored and returned.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmSession extends IQ{
	
	/**
	 * session key
	 */
	String sessionKey;
	
	
	/**
	 *绑定id 
	 */
	String bindId;
	
	/**
	 * 登录方式类型
	 */
	String sType = "wm";
	
	/**
	 * Source of the full user address; when it is null, toXML returns an empty string.
	 */
	Connection conn;
	
	public EmSession(Connection conn){
		this.conn = conn;
	}
	
	@Override
	public String getChildElementXML() {
		// Returns null because toXML builds the whole stanza itself.
		return null;
	}
	
	public void setSessionKey(String sessionKey){
		this.sessionKey = sessionKey;
	}
	
	public void setBindId(String bindId){
		this.bindId = bindId;
	}
	
	public String getSessionKey(){
		return this.sessionKey;
	}
	
	public String getBindId(){
		return this.bindId;
	}
	
	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	/**
	 * 自定义xml
	 */
	@Override
	public String toXML() {
		String query = "";
		if(conn == null){
			return query;
		}
		int serviceNameIndex = conn.getUser().indexOf('/');
		String host = conn.getUser().substring(0, serviceNameIndex);
		String[] user = host.split("@");
		String imUser = user[0].replace('#', '@');
		
		query = String.format(
				
				"<iq type='get' to='%s'>"
				+ "<query xmlns='net263im:session:para'>"
					+ "<Session ip='203.0.113.22' username='%s'>"
						+ "<AppType type='login'>" + sType + "</AppType>"
						+ "<Thread>1982</Thread>"
						+ "<Param>func=imlogin&amp;imfunc=receivemail</Param>"
					+ "</Session>"
				+ "</query>"
				+ "</iq>", 
				
				user[1],  		//to  服务器地址，第1个变量
				imUser				//username，第2个变量
				);
		return query;
	}

}
