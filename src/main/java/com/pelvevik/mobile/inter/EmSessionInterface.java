package com.pelvevik.mobile.inter;

/**
 * Called when a session expires, with its token and the reason.
 */
public interface EmSessionInterface {
	/**
	 * 会话时间到
	 * @param sessionToken
	 * @param sessionReason
	 */
	public void HandleSessionResult(String sessionToken, String sessionReason);
}
