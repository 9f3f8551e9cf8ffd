/*
 * Stand-in for the SIP library's in-call action callback (com.alnedex.ui.incall.IOnCallActionTrigger),
 * which is not served. InCallAnswerLayout sends 2 to answer and 3 to hang up.
 */
package com.alnedex.ui.incall;

import com.alnedex.api.SipCallSession;

public interface IOnCallActionTrigger {

	int ANSWER = 2;
	int HANG_UP = 3;

	void onTrigger(int whichAction, SipCallSession call);
}
