package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.inter.EmAccountInterface;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 账号绑定，解绑返回
 * 
 */
public class EmAccountParser implements IQProvider {
	/**
	 * Must be non-null, because every reply with an iq tag calls it.
	 */
	EmAccountInterface inter = null;

	public EmAccountParser(EmAccountInterface inter) {
		this.inter = inter;
	}

	/**
	 * Reads to the end of the element it starts on. It reports the type attribute of each iq start tag, such
	 * as "result" or "error", and returns an empty bind IQ.
	 */
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IQ iq = new EmAccountBindIQ();
		int eventtype = parser.getEventType();
		int depth = parser.getDepth();
		while (eventtype != XmlPullParser.END_DOCUMENT) {
			switch (eventtype) {
			case XmlPullParser.START_TAG:
				if ("iq".equals(parser.getName())) {
					String result = parser.getAttributeValue(null, "type");
					inter.isBindSuccess(result);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("iq".equals(parser.getName())) {
				}
				if (parser.getDepth() == depth) {
					return iq;
				}
				break;
			}
			eventtype = parser.next();
		}
		return iq;
	}
}
