/*
 * Stand-in for the SIP library's caller lookup (com.alnedex.models.CallerInfo), which is not
 * served. Finds the phone-book name of the number in a SIP URI.
 */
package com.alnedex.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class CallerInfo {

	/** The phone-book name, or the number itself when the book has none. */
	public String name;
	public String phoneNumber;

	/** The user part of a SIP URI: "<sip:123@host>" and "sip:123" both give "123". */
	public static String numberFromSipUri(String sipUri) {
		String s = sipUri == null ? "" : sipUri.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			s = gt > lt ? s.substring(lt + 1, gt) : s.substring(lt + 1);
		}
		if (s.startsWith("sip:")) {
			s = s.substring(4);
		}
		int at = s.indexOf('@');
		return at >= 0 ? s.substring(0, at) : s;
	}

	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		CallerInfo info = new CallerInfo();
		info.phoneNumber = numberFromSipUri(sipUri);
		info.name = info.phoneNumber;
		if (info.phoneNumber.length() == 0) {
			return info;
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(info.phoneNumber));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				info.name = c.getString(0);
			}
		} catch (RuntimeException e) {
			// no phone book to ask (no provider or no permission): the number stands for the name
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}
}
