/*
 * Callback that receives the code string extracted by GetSMSCodeParser.
 */
package com.pelvevik.mobile.packet;

public interface GetSMSCodeListener {
	
	public void onSMSCodeAchieved(String symsCode);
	
}
