/*
 * Callback reporting one user's status within a room, with a physical type string.
 */
package com.pelvevik.mobile.inter;

public interface EmMultChatInterface {
	public void memberStatus(String jidRoom,String jidUser,boolean status,String physicaltype);
}
