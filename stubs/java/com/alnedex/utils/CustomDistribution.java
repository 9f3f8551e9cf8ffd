/*
 * Stand-in for the SIP library's build-time distribution flags (com.alnedex.utils.CustomDistribution),
 * which is not served. This distribution is the app itself: it creates the account in code
 * (Me95040.saveAccount), so it shows no first-setting screen and brings no wizard of its own.
 */
package com.alnedex.utils;

import com.alnedex.wizards.WizardUtils;

public class CustomDistribution {

	public static boolean showFirstSettingScreen() {
		return false;
	}

	/** The wizard to open when no account exists; null opens the account list. */
	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return null;
	}
}
