/*
 * Stand-in for the SIP library's registration state of one account
 * (com.alnedex.api.SipProfileState), which is not served. Read from a row of
 * SipProfile.ACCOUNT_STATUS_URI; the stand-in SipService sets the state (no native stack).
 */
package com.alnedex.api;

import android.database.Cursor;

public class SipProfileState {

	public static final String ACCOUNT_ID = "account_id";
	public static final String ACTIVE = "active";
	public static final String DISPLAY_NAME = "display_name";
	public static final String WIZARD = "wizard";
	/** SIP status code of the last registration; 0 before any. */
	public static final String STATUS_CODE = "status_code";
	public static final String STATUS_TEXT = "status_text";
	/** Seconds the registration lasts; 0 when not registered. */
	public static final String EXPIRES = "expires";

	/** SIP "200 OK". */
	public static final int STATUS_OK = 200;

	private boolean active;
	private int statusCode;
	private int expires;

	/** Reads the row the cursor stands on. */
	public SipProfileState(Cursor c) {
		active = c.getInt(c.getColumnIndex(ACTIVE)) != 0;
		statusCode = c.getInt(c.getColumnIndex(STATUS_CODE));
		expires = c.getInt(c.getColumnIndex(EXPIRES));
	}

	/** An active account whose registration was accepted and has not expired. */
	public boolean isValidForCall() {
		return active && statusCode == STATUS_OK && expires > 0;
	}
}
