/*
 * Extracts a code from a reply, passes it to an optional listener and returns an empty GetSMSCode.
 * Parsing stops at the first sms-code start tag, or at an end tag back at the starting depth. An
 * empty string is reported when no code is found.
 */
package com.pelvevik.mobile.packet;

import com.pelvevik.mobile.util.LogTool;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetSMSCodeParser implements IQProvider {

	private GetSMSCodeListener getSMSCodeListener = null;

	private static final String TAG = "GetSMSCodeParser";

	public GetSMSCodeParser(GetSMSCodeListener getSMSCodeListener) {
		this.getSMSCodeListener = getSMSCodeListener;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GetSMSCode getSMSCode = new GetSMSCode();

		String sms_code = "";

		String tagName = null;

		// Depth on entry; an end tag at this depth closes the element being parsed.
		int depth = parser.getDepth();
		parser.next();
		int eventType = parser.getEventType();

		boolean done = false;

		while (!done) {

			// Start tag
			if (eventType == XmlPullParser.START_TAG) {
				LogTool.out(TAG, "\nStart tag " + parser.getName());
				tagName = parser.getName();

				if (tagName.equals("sms-code")) {
					int count = parser.getAttributeCount();

					// With two or more attributes the second is preferred and the first is the
					// fallback; for example, sms-code with a='7' b='' yields "7".
					if (count > 1) {
						sms_code = parser.getAttributeValue(1);
						if (sms_code == null || sms_code.length() == 0) {
							sms_code = parser.getAttributeValue(0);
						}
					} else if (count == 1) {
						sms_code = parser.getAttributeValue(0);
					}
					
					// Parsing stops right after this start tag, so the code comes only from its
					// attributes.
					done = true;
				}

			}

			// End tag
			else if (eventType == XmlPullParser.END_TAG) {
				LogTool.out(TAG, "\nEnd tag " + parser.getName());
				if (parser.getDepth() == depth) {
					break;
				}
			}

			// Text
			else if (eventType == XmlPullParser.TEXT) {
				LogTool.out(TAG, "\nText " + parser.getText());

				// tagName keeps the last start tag's name across end tags, so text counts toward
				// the element opened most recently.
				if (tagName != null) {
					if (tagName.equals("95040-code")) {
						parser.getText();
					} else if (tagName.equals("sms-code")) {
						sms_code = parser.getText();
						done = true;
					}
				}
			}

			eventType = parser.next();

		}

		if (getSMSCodeListener != null) {
			getSMSCodeListener.onSMSCodeAchieved(sms_code);
		}

		return getSMSCode;
	}
}
