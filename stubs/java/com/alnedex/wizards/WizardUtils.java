/*
 * Stand-in for the SIP library's wizard registry (com.alnedex.wizards.WizardUtils), which is not
 * served; only the record the tree reads.
 */
package com.alnedex.wizards;

public class WizardUtils {

	public static class WizardInfo {
		/** Wizard id, as stored in SipProfile.wizard (e.g. "BASIC"). */
		public String id;
	}
}
