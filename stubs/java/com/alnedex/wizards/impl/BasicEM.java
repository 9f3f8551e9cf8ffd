/*
 * Stand-in for the SIP library's account wizard of this app (com.alnedex.wizards.impl.BasicEM),
 * which is not served. Fills an account from the nick name, user and password Me95040 passes.
 * The tree names no registrar, so the account identity is the bare "sip:<user>"; the stand-in
 * registers accounts without a server (see service.SipService).
 */
package com.alnedex.wizards.impl;

import com.alnedex.api.SipProfile;
import com.alnedex.models.Filter;
import com.alnedex.utils.PreferencesWrapper;

import java.util.List;

public class BasicEM {

	public SipProfile buildAccount(SipProfile account, String nick, String user, String pwd) {
		account.display_name = nick;
		account.acc_id = "<sip:" + user + ">";
		account.username = user;
		account.data = pwd;
		account.active = true;
		return account;
	}

	/** The basic wizard changes no stack setting. */
	public void setDefaultParams(PreferencesWrapper prefs) {
	}

	/** The basic wizard brings no call filters: every number is dialed as given. */
	public List<Filter> getDefaultFilters(SipProfile account) {
		return null;
	}

	/** A basic account changes no transport, so the stack needs no restart. */
	public boolean needRestart() {
		return false;
	}
}
