/*
 * Stand-in for the SIP library's account wizard screen (com.alnedex.wizards.BasePrefsWizard),
 * which is not served. Me95040 opens it with extra "wizard" only when the distribution names a
 * wizard, which the stand-in's CustomDistribution does not; it then shows the account list.
 */
package com.alnedex.wizards;

import android.content.Intent;
import android.os.Bundle;

import com.alnedex.ui.account.AccountsEditList;

public class BasePrefsWizard extends AccountsEditList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String wizard = intent == null ? null : intent.getStringExtra("wizard");
		if (wizard != null) {
			setTitle(wizard);
		}
	}
}
