/*
 * Logs in without fetching the roster, passing the `onlyconnect` flag from the constructor to
 * `EmNetManager`.
 */
package com.pelvevik.mobile.activity;

import com.pelvevik.mobile.util.EmNetManager;

/**
 * 登录（不获取联系人列表）
 */
class OnlyLoginThread implements Runnable {

	boolean onlyconnect;

	public OnlyLoginThread(boolean onlyconnect) {
		this.onlyconnect = onlyconnect;
	}

	@Override
	public void run() {
		EmNetManager.getInstance().LoginWithOutGetRoster(onlyconnect);
	}
}
