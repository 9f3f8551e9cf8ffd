/*
 * Stand-in for the SIP library's call record (com.alnedex.api.SipCallSession), which is not
 * served. The stand-in's UAStateReceiver creates one per call and moves its state along; there is
 * no media, so the media state only says whether the call is up.
 */
package com.alnedex.api;

import android.os.SystemClock;

public class SipCallSession {

	/** Invite session states. Distinct and not 0: InCallStateLayout keeps a "case 0" beside them. */
	public static class InvState {
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;
	}

	public static class MediaState {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
		public static final int LOCAL_HOLD = 2;
		public static final int REMOTE_HOLD = 3;
	}

	/** Wall-clock time (ms) the call was placed or came in. */
	public long callStart;

	private final int callId;
	private final String remoteContact;
	private final boolean incoming;
	private int callState;
	private int mediaStatus = MediaState.NONE;
	private int lastStatusCode;
	private long connectStart;

	public SipCallSession(int callId, int accountId, String remoteContact, boolean incoming) {
		this.callId = callId;
		this.remoteContact = remoteContact;
		this.incoming = incoming;
		this.callState = incoming ? InvState.INCOMING : InvState.CALLING;
		this.callStart = System.currentTimeMillis();
	}

	public int getCallId() {
		return callId;
	}

	/** The other party as a SIP URI. */
	public String getRemoteContact() {
		return remoteContact;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public int getCallState() {
		return callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	/** SIP status code of the last answer in this call. */
	public int getLastStatusCode() {
		return lastStatusCode;
	}

	/** SystemClock.elapsedRealtime() when the call was answered (a Chronometer base); 0 before. */
	public long getConnectStart() {
		return connectStart;
	}

	public boolean isLocalHeld() {
		return mediaStatus == MediaState.LOCAL_HOLD;
	}

	public boolean isRemoteHeld() {
		return mediaStatus == MediaState.REMOTE_HOLD;
	}

	public boolean isAfterEnded() {
		return callState == InvState.DISCONNECTED;
	}

	public boolean isBeforeConfirmed() {
		return callState == InvState.CALLING || callState == InvState.INCOMING
				|| callState == InvState.EARLY || callState == InvState.CONNECTING;
	}

	/** Answered: the media is up and the connect time starts now. */
	public void setConfirmed(int statusCode) {
		callState = InvState.CONFIRMED;
		mediaStatus = MediaState.ACTIVE;
		lastStatusCode = statusCode;
		connectStart = SystemClock.elapsedRealtime();
	}

	public void setDisconnected(int statusCode) {
		callState = InvState.DISCONNECTED;
		mediaStatus = MediaState.NONE;
		lastStatusCode = statusCode;
	}
}
