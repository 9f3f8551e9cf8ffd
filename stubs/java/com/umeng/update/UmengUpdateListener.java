/*
 * Stand-in for the update SDK's UmengUpdateListener (com.umeng.update): the answer of an update
 * check. Status 0 = update, 1 = none, 2 = no Wi-Fi, 3 = timeout.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
