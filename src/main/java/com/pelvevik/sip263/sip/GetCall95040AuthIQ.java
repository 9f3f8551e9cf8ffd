/*
 * Builds an IQ query with action get:auth for a user id, and parses its reply. Call95040Parser
 * walks the reply until the closing query tag, reading the authid and pwd elements. It then looks
 * up the display name from the own jid and passes the result to the registered
 * GetCall95040Listener. The SMS code argument is always null here.
 */
package com.pelvevik.sip263.sip;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetCall95040AuthIQ extends IQ {

	private static String TAG = GetCall95040AuthIQ.class.getSimpleName();
	
	private String userName;
	private String accountName;
	private String password;
	private String displayName;
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getChildElementXML() {
		// The buffer is a field, so it is cleared first; otherwise repeated calls would append the
		// query again.
		childXMLStringBuffer.setLength(0);
		
		childXMLStringBuffer.append("<query xmlns='net263:im:95040' action='get:auth'>");		
		childXMLStringBuffer.append("<userid>");
		// A null userName still yields an empty userid element.
		if(userName != null) {childXMLStringBuffer.append(userName);}
		childXMLStringBuffer.append("</userid>");
		childXMLStringBuffer.append("</query>");
		
		LogTool.out(TAG,"childXMLStringBuffer.toString()=" + childXMLStringBuffer.toString());
		
		return childXMLStringBuffer.toString();
	}	

	public static class Call95040Parser implements IQProvider {
		private GetCall95040Listener l;
		
		public void setListener(GetCall95040Listener listener){
			l = listener;
		}

		public Call95040Parser() {
				
		}

		/**
		 * The loop reads events until the end tag of query; elements other than authid and pwd are
		 * skipped.
		 */
		public GetCall95040AuthIQ parseIQ(XmlPullParser parser) throws Exception {
			LogTool.out(TAG,"parseIQ()  parser.getText()="+parser.getText());
			GetCall95040AuthIQ iq = new GetCall95040AuthIQ();
			
			boolean done = false;			
			while (done == false) {
				int eventType = parser.next();
				
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("authid")) {
						// Appends a fixed suffix to the received id, so "abc" is stored as
						// "abc-android".
						iq.accountName = parser.nextText() +  "-android";						
					} else if (elementName.equals("pwd")) {
						iq.password = parser.nextText();
					}
					
				}else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			
			// The display name comes from the local contact lookup for the own jid, not from the
			// reply.
			String displayName = gainDisplayName();
			LogTool.out(TAG,"iq.accountName="+iq.accountName+",displayName="+displayName);
			
			//通知监听器
			if(null != l){
				l.onGetCall95040Listener(EmNetManager.getInstance().getUserJid(),iq.accountName, iq.password, displayName,null);
			}
			
			return iq;
		}
		
	}
	
	/**
	 * Shared by the parser; it reads the own jid held by EmMainActivity.
	 */
	private static String gainDisplayName() {
		return EmMainActivity.getPersonName(EmMainActivity.ownjid);
	}
	
}
