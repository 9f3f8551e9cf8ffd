/*
 * Stand-in for the SIP library's notifications (com.alnedex.service.SipNotifications), which is not
 * served. Only the missed-call count the tree resets (EmMainActivity, extra tab 4); the stand-in's
 * stack makes no incoming calls, so nothing raises it.
 */
package com.alnedex.service;

public class SipNotifications {

	/** Missed calls not yet seen. */
	public static int missedcallnum = 0;
}
