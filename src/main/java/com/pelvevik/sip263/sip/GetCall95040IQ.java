/*
 * Requests an account with action get:95040 and parses the reply into the account name, password,
 * international code and SMS code. The parser reads until the closing query tag, then tells its
 * GetCall95040Listener the user jid, the credentials, the local display name and the SMS code. A
 * second listener, Call95040AccountListener, learns whether an international code was present.
 * GetCall95040Filter matches replies of this class.
 */
package com.pelvevik.sip263.sip;

import android.text.TextUtils;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.inter.Call95040AccountListener;
import com.pelvevik.mobile.util.EmNetManager;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetCall95040IQ extends IQ {

	private String userName;
	private String accountName;
	private String password;
	private String displayName;
	/**
	 * Set only from the reply; an empty or absent value makes the parser report false to the
	 * account state listener.
	 */
	private String internationalCode; // 国际电话码
	private String smsCode;

	private StringBuffer childXMLStringBuffer = new StringBuffer();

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

	public String getInternationalCode() {
		return internationalCode;
	}

	public void setInternationalCode(String internationalCode) {
		this.internationalCode = internationalCode;
	}


	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	@Override
	public String getChildElementXML() {
		// Clearing first keeps repeated calls from stacking copies of the query.
		childXMLStringBuffer.setLength(0);
		
		childXMLStringBuffer.append("<query xmlns='net263:im:95040' action='get:95040'>");		
		childXMLStringBuffer.append("<userid>");
		if(userName != null) {childXMLStringBuffer.append(userName);}
		childXMLStringBuffer.append("</userid>");
		childXMLStringBuffer.append("</query>");
		
		return childXMLStringBuffer.toString();
	}

	/**
	 * Two optional listeners are set separately, and each is notified only when non-null.
	 */
	public static class Call95040Parser implements IQProvider {
		private GetCall95040Listener l;
		private Call95040AccountListener ll;
		
		public void setListener(GetCall95040Listener listener){
			l = listener;
		}
		
		public void setAccountStateListener(Call95040AccountListener listener){
			ll = listener;
		}

		public Call95040Parser() {
				
		}

		public GetCall95040IQ parseIQ(XmlPullParser parser) throws Exception {
			GetCall95040IQ iq = new GetCall95040IQ();
			
			boolean done = false;			
			while (done == false) {
				int eventType = parser.next();
				
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("authid")) {
						// The "-android" suffix is appended to the received id.
						iq.accountName = parser.nextText() +  "-android";						
					} else if (elementName.equals("pwd")) {
						iq.password = parser.nextText();
					} else if (elementName.equals("international-code")) {
						iq.internationalCode = parser.nextText();
					}else if(elementName.equals("sms-code")){
						// The code is taken from the element's attributes, by index, not by name.
						int count = parser.getAttributeCount();
						String sms_code = null;
						// With two or more attributes, the second wins unless it is null or empty;
						// for values "x" and "" the result is "x" from the first.
						if(count > 1){
							sms_code = parser.getAttributeValue(1);
							if( sms_code == null || sms_code.length() == 0)	{
								sms_code = parser.getAttributeValue(0);
							}
						}else if(count == 1){
							sms_code = parser.getAttributeValue(0);
						}
						
						// Stays null when the element has no attributes.
						iq.smsCode = sms_code;
					}
					
				}else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			
			String displayName = gainDisplayName();
			
			//通知监听器
			if(null != l){
				l.onGetCall95040Listener(EmNetManager.getInstance().getUserJid(),iq.accountName, iq.password, displayName,iq.smsCode);
			}
			if(null != ll){
				// TextUtils.isEmpty treats both null and "" as missing, so either gives false.
				ll.on95040AccountVaild4Internal(!TextUtils.isEmpty(iq.internationalCode));
			}
			
			return iq;
		}
		
	}

	private static String gainDisplayName() {
		return EmMainActivity.getPersonName(EmMainActivity.ownjid);
	}
	
	public static class GetCall95040Filter implements PacketFilter{

		@Override
		public boolean accept(Packet packet) {
			  // Accepts a packet only if it is a GetCall95040IQ or a subclass.
			  return GetCall95040IQ.class.isInstance(packet); 
		}
		  
	  }
}
