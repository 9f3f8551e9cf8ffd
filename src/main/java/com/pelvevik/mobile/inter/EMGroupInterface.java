/*
 * Callback that receives an EMGroup packet carrying group list or configuration data.
 */
package com.pelvevik.mobile.inter;

import com.pelvevik.mobile.packet.EMGroup;

public interface EMGroupInterface {
	public void GetGroupListInfo(EMGroup iq);
}
