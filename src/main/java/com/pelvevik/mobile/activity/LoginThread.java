/*
 * Runs `EmNetManager`'s full login on whichever thread executes this runnable.
 */
package com.pelvevik.mobile.activity;

import com.pelvevik.mobile.util.EmNetManager;

/**
 * 登录
 */
class LoginThread implements Runnable {

	public LoginThread() {

	}

	@Override
	public void run() {
		EmNetManager.getInstance().Login();
	}
}
