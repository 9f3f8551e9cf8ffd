/*
 * Stand-in for the SIP library's constants class (com.alnedex.api.SipManager), which is not
 * served: the provider authority, the filter table Uri the tree names, and the intent strings the
 * tree sends to the SipService (Me95040, Call95040Manager).
 */
package com.alnedex.api;

import android.net.Uri;

public final class SipManager {

	/** Authority of the stand-in's provider, com.alnedex.db.DBProvider. */
	public static final String AUTHORITY = "com.alnedex.db";

	/** Call filter rows: one row per rule, tied to an account by column "account". */
	public static final Uri FILTER_URI = Uri.parse("content://" + AUTHORITY + "/outgoing_filters");

	/** Broadcast: an activity no longer uses the service (extra EXTRA_OUTGOING_ACTIVITY). */
	public static final String ACTION_OUTGOING_UNREGISTER = "com.alnedex.service.ACTION_OUTGOING_UNREGISTER";
	/** Broadcast: the accounts changed in a way that needs the stack to register them again. */
	public static final String ACTION_SIP_REQUEST_RESTART = "com.alnedex.service.ACTION_SIP_REQUEST_RESTART";
	/** ComponentName of the activity that uses the service. */
	public static final String EXTRA_OUTGOING_ACTIVITY = "outgoing_activity";

	private SipManager() {
	}
}
