/*
 * Stand-in for the SIP library's account record (com.alnedex.api.SipProfile), which is not
 * served. One row of the stand-in provider's accounts table; only the fields the tree and the
 * stand-in use.
 */
package com.alnedex.api;

import android.content.ContentValues;
import android.net.Uri;

public class SipProfile {

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_USERNAME = "username";
	/** The password. */
	public static final String FIELD_DATA = "data";

	/** All accounts (insert, query). */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
	/** Base for one account by id; used bare, it stands for all accounts (update, delete). */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");
	/**
	 * Registration state of every account, one row per account (see SipProfileState). Its path
	 * must not start with the accounts path: observers of one (with descendants) would hear the
	 * other where Uris are matched by prefix (Robolectric), and status and account changes would
	 * feed each other.
	 */
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/account_status");
	/** Base for the registration state of one account by id. */
	public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/account_status/");

	/** Row id; -1 for an account not stored yet. */
	public long id = -1L;
	public boolean active = true;
	public String wizard;
	public String display_name;
	public String acc_id;
	public String username;
	public String data;

	/** The columns to store; the id is left to the database. */
	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		if (id != -1L) {
			values.put(FIELD_ID, id);
		}
		values.put(FIELD_ACTIVE, active ? 1 : 0);
		values.put(FIELD_WIZARD, wizard);
		values.put(FIELD_DISPLAY_NAME, display_name);
		values.put(FIELD_ACC_ID, acc_id);
		values.put(FIELD_USERNAME, username);
		values.put(FIELD_DATA, data);
		return values;
	}
}
