/*
 * Does nothing when started and refuses binding: onBind returns null, so a bind request gets no
 * connection.
 */
package com.pelvevik.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the login screen for login result 5; it has no work of its own.
 */
public class ConnService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
