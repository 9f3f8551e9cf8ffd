/*
 * Holds a conference's lifecycle state as one of five int constants, READY (0) through FINISHING
 * (4), starting at READY.
 */
package com.pelvevik.mobile.comference;

import com.pelvevik.mobile.util.AsynCallBack;

import java.util.List;

public class Conference {
	private static final String TAG = Conference.class.getSimpleName();
	public static final int CONFERENCE_STATE_READY = 0;
	public static final int CONFERENCE_STATE_LINK = 1;
	public static final int CONFERENCE_STATE_CALLING = 2;
	public static final int CONFERENCE_STATE_PROCEED = 3;
	public static final int CONFERENCE_STATE_FINISHING = 4;
	private int current_state =  CONFERENCE_STATE_READY;
	


	public int getCurrent_state() {
		return current_state;
	}

	/**
	 * Accepts any int, without checking it against the five constants.
	 */
	public void setCurrent_state(int current_state) {
		this.current_state = current_state;
	}

	public void  launchConference(AsynCallBack asynCallBack , List<ConferencePerson> list) {
	};
	public void  cancel() {
	};
}
