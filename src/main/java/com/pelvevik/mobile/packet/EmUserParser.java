/*
 * Reads an IQ reply from a Smack XML pull parser, passes the "type" attribute of each iq start tag
 * to the injected callback, and stops at the end tag at the depth where parsing began.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.inter.EmUserInterface;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EmUserParser implements IQProvider {

	EmUserInterface inter = null;
	
	public EmUserParser(EmUserInterface inter) {
		this.inter = inter;
	}
	
	/**
	 * 解析更新用户信息的结果 (reads to the end of the element it starts on)
	 * @param parser
	 * @throws Exception
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		EmUserIQ iq = new EmUserIQ();

		int eventType = -1;
		eventType = parser.getEventType();
		// The depth is taken before advancing, so the first END_TAG back at this depth closes the
		// element current on entry.
		int depth = parser.getDepth();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("iq".equals(parser.getName())) {
						String result = parser.getAttributeValue(null, "type");
						// The attribute string, for example "result" or "error", goes to the
						// callback unchanged, or null when absent.
						inter.isUpdateUserSuccess(result);
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getDepth() == depth) {
						return iq;
					}
					break;
				}
				eventType = parser.next();
			}
		
		// Reached only when the document ends before that matching end tag.
		return iq;
	}
}
