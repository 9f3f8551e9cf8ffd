/*
 * Callback that receives the user id and balance text read by GetUserBalanceParser.
 */
package com.pelvevik.mobile.packet;

public interface GetUserBalanceListener {
	
	public void onBalanceAchieved(String userId, String balance);
	
}
