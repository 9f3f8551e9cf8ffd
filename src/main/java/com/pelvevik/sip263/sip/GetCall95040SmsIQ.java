/*
 * Builds the same get:95040 query as GetCall95040IQ, but its parser keeps only the SMS code. That
 * code is taken from the sms-code element's attributes and passed to the optional
 * GetCall95040SmsListener after the closing query tag.
 */
package com.pelvevik.sip263.sip;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetCall95040SmsIQ extends IQ {

	private static String TAG = GetCall95040SmsIQ.class.getSimpleName();
	
	private String userid;
	private String smsCode;
	
	private StringBuffer childXMLStringBuffer = new StringBuffer();
	
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	@Override
	public String getChildElementXML() {
		childXMLStringBuffer.setLength(0);
		
		// The action string matches the account request, so the reply has the same shape.
		childXMLStringBuffer.append("<query xmlns='net263:im:95040' action='get:95040'>");		
		childXMLStringBuffer.append("<userid>");
		if(userid != null) {childXMLStringBuffer.append(userid);}
		childXMLStringBuffer.append("</userid>");
		childXMLStringBuffer.append("</query>");
		
		return childXMLStringBuffer.toString();
	}	

	public static class Call95040Parser implements IQProvider {
		private GetCall95040SmsListener l;
		
		public void setListener(GetCall95040SmsListener listener){
			l = listener;
		}

		public Call95040Parser() {
				
		}

		public GetCall95040SmsIQ parseIQ(XmlPullParser parser) throws Exception {
			LogTool.out(TAG,"GetCall95040SmsIQ parseIQ()  parser.getText()="+parser.getText());
			GetCall95040SmsIQ iq = new GetCall95040SmsIQ();
			
			boolean done = false;			
			while (done == false) {
				int eventType = parser.next();
				
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if(elementName.equals("sms-code")){
						// The second attribute is chosen whenever it is not null, even when empty;
						// for values "x" and "" the result is "", unlike the account parser.
						if(parser.getAttributeCount() > 1 && parser.getAttributeValue(1) != null){
							iq.smsCode = parser.getAttributeValue(1);
						}else if(parser.getAttributeCount() > 0){
							iq.smsCode = parser.getAttributeValue(0);
						}
					}
					
				}else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
						
			LogTool.out(TAG,"iq.smsCode="+iq.smsCode);
			
			//通知监听器
			if(null != l){
				// A null code is passed as is when the reply has no usable attribute.
				l.onGetCall95040SmsListener(iq.smsCode);
			}
			
			return iq;
		}
		
	}
	
	
	 /** 
	   * Interface that monitors GetCall95040SmsIQ. 
	   *  
	   */ 
	  public interface GetCall95040SmsListener{  
	    public void onGetCall95040SmsListener(String smsCode); 
	  }
}
