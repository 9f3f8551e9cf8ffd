/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.alnedex.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverSilk extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
