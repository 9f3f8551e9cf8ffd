/*
 * Stand-in for the SIP library's home screen (com.alnedex.ui.SipHome), which is not served. The
 * tree only names it as the "outgoing_activity" that uses the SipService; opened, it shows the
 * account list.
 */
package com.alnedex.ui;

import com.alnedex.ui.account.AccountsEditList;

public class SipHome extends AccountsEditList {
}
