/*
 * Feeds a single account reply to both parsers that read it, the account parser and the SMS
 * parser, and checks that each one pulls its fields out of the same XML.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertEquals;

import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.sip263.sip.GetCall95040IQ;
import com.pelvevik.sip263.sip.GetCall95040SmsIQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/** The cloud-phone account reply (PROTOCOL 3.4.11) as the app's parsers read it. */
@RunWith(AppTestRunner.class)
public class CloudPhoneReplyTest {
	/**
	 * next() moves the parser from START_DOCUMENT onto the root query tag, so parseIQ starts on
	 * the element it reads.
	 */
	private static XmlPullParser at(String query) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new StringReader(query));
		p.next();
		return p;
	}

	/** An sms-code with one attribute still yields the SIP account and the SMS number. */
	@Test
	public void smsCodeWithOneAttribute() throws Exception {
		String reply = "<query xmlns='net263:im:95040'><authid>950400101</authid><pwd>sip0101</pwd>"
				+ "<sms-code number='1069000101'/></query>";
		String[] got = new String[3];
		GetCall95040IQ.Call95040Parser account = new GetCall95040IQ.Call95040Parser();
		// The listener receives five values; only name and sms are kept, in got[0] and got[1]. The
		// SMS parser below writes got[2].
		account.setListener((jid, name, pwd, display, sms) -> {
			got[0] = name;
			got[1] = sms;
		});
		account.parseIQ(at(reply));
		// The account name is the authid with "-android" appended, for example 950400101 becomes
		// 950400101-android.
		assertEquals("950400101-android", got[0]);
		assertEquals("1069000101", got[1]);

		GetCall95040SmsIQ.Call95040Parser sms = new GetCall95040SmsIQ.Call95040Parser();
		sms.setListener(code -> got[2] = code);
		sms.parseIQ(at(reply));
		assertEquals("1069000101", got[2]);
	}
}
