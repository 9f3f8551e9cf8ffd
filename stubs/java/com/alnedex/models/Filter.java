/*
 * Stand-in for the SIP library's call filter rule (com.alnedex.models.Filter), which is not served.
 * One row behind SipManager.FILTER_URI, tied to an account.
 */
package com.alnedex.models;

import android.content.ContentValues;

public class Filter {

	public static final String FIELD_ACCOUNT = "account";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_MATCHES = "matches";
	public static final String FIELD_REPLACE = "replace";
	public static final String FIELD_ACTION = "action";

	/** Row id of the account the rule belongs to. */
	public int account;
	public int priority;
	/** Regular expression a number must match. */
	public String matchPattern;
	/** Replacement for a matched number; empty keeps it. */
	public String replacePattern;
	public int action;

	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		values.put(FIELD_ACCOUNT, account);
		values.put(FIELD_PRIORITY, priority);
		values.put(FIELD_MATCHES, matchPattern);
		values.put(FIELD_REPLACE, replacePattern);
		values.put(FIELD_ACTION, action);
		return values;
	}
}
