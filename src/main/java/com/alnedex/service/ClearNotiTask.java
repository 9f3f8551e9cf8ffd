/*
 * Timer task that, when run, cancels notification id 7 through the system notification manager.
 */
package com.alnedex.service;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvevik.mobile.util.EmApplication;

import java.util.TimerTask;

class ClearNotiTask extends TimerTask {

	@Override
	public void run() {
		// Needs EmApplication.mContext to be set before the timer fires.
		NotificationManager mNotificationManager = (NotificationManager) EmApplication.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(7);

	}
}
