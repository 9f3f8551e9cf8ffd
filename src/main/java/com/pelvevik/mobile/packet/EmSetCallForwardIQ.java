/*
 * Sends a call-forwarding policy update and parses its reply. The request carries the forward
 * number and policy only when both are set, and is otherwise an empty query. The nested provider
 * ignores the reply's contents and signals completion through an optional callback.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.AsynCallBack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class EmSetCallForwardIQ extends IQ {
	private String callnumber;
	private String callpolicy;
	/**
	 * Reused across calls and cleared at the start of each serialization, so repeated calls do not
	 * pile up output.
	 */
	private StringBuffer childXMLStringBuffer = new StringBuffer();

	public String getCallnumber() {
		return callnumber;
	}

	public void setCallnumber(String callnumber) {
		this.callnumber = callnumber;
	}

	public String getCallpolicy() {
		return callpolicy;
	}

	public void setCallpolicy(String callpolicy) {
		this.callpolicy = callpolicy;
	}

	@Override
	public String getChildElementXML() {
		childXMLStringBuffer.setLength(0);
		childXMLStringBuffer.append("<query xmlns='net263:cloudpolicy:para'>");
		// Both values are needed; if either is null, the query is sent empty.
		if (callnumber != null && callpolicy != null) {
			childXMLStringBuffer.append("<smsofflinepolicy>0</smsofflinepolicy>" +
					"<callnumber>" + StringUtils.escapeForXML(callnumber) + "</callnumber>" +
					"<callpolicy>" + StringUtils.escapeForXML(callpolicy) + "</callpolicy>");
		}
		childXMLStringBuffer.append("</query>");
		return childXMLStringBuffer.toString();
	}

	public static class EmSetCallForwardListParser implements IQProvider {
		AsynCallBack callBack;
		
		public void setCallBack(AsynCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		public EmSetCallForwardIQ parseIQ(XmlPullParser parser) throws Exception {
			EmSetCallForwardIQ iq = new EmSetCallForwardIQ();
			boolean done = false;
			// Skips every event until the closing query tag, so nothing from the reply is read
			// into the returned object.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			if (callBack != null) {
				// Reports "OK" once the query has been consumed, whatever the reply contained.
				callBack.onPostExecute("OK");
			}
			return iq;
		}
	}

}
