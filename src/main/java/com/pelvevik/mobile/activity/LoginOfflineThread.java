/*
 * Performs an offline login through `EmNetManager`. The roster callback is registered before the
 * login call so results from it can reach that interface. The network receiver's prompt flag is
 * then set.
 */
package com.pelvevik.mobile.activity;

import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.NetMonitorReceiver;

/**
 * 离线登录
 */
class LoginOfflineThread implements Runnable {

	private static final String TAG = LoginOfflineThread.class.getSimpleName();
	EmRosterInterface instance;

	public LoginOfflineThread(EmRosterInterface instance) {
		this.instance = instance;
	}

	@Override
	public void run() {
		EmNetManager.getInstance().setRosterInterface(instance);
		EmNetManager.getInstance().LoginOffline();
		NetMonitorReceiver.needprompt = true;
	}
}
