/*
 * Logs off and tears down the connection, then clears the breadcrumb name lists. It sets the
 * online state to not logged in and drops the cached roster entries. It then sends a what-1
 * message to `EmLoadingRosterActivity.uiHandler`.
 */
package com.pelvevik.mobile.activity;

import android.os.Message;

import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;

/**
 * 注销线程
 */
class LogoffThread implements Runnable {

	@Override
	public void run() {
		EmNetManager.getInstance().LogOffAndDestroyConn();
		// The name lists are static and may never have been created, hence the null checks.
		if (EmBreadUnionView.namelist != null) {
			EmBreadUnionView.namelist.clear();
		}
		if (EmBreadView.namelist != null){
			EmBreadView.namelist.clear();
		}
		EmNetManager.getInstance().setOnlineState(
				IndividualSetting.IndividualState.NONELOGIN);
		if (EmMainActivity.rosterEntries != null) {
			EmMainActivity.rosterEntries = null;
		}
		Message message = new Message();
		message.what = 1;
		EmLoadingRosterActivity.uiHandler.sendMessage(message);
	}
}
