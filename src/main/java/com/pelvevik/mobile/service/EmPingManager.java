/*
 * Broadcast receiver that acts only while the main activity instance and its handler exist. A
 * "keepalive" action, when the network is enabled, starts EmPingService to send a ping; any other
 * action, or keepalive with the network disabled, is handled as a connectivity check. That check
 * tracks the active network type name in activeNet. A newly seen available type, with the client
 * offline, not in conflict and not logging in, sends message 4885 to the main handler and starts a
 * relogin thread. An unavailable or missing network sends 4884 and clears activeNet.
 */
package com.pelvevik.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;

public class EmPingManager extends BroadcastReceiver
{
	/**
	 * Last seen network type name; null makes the next available network count as a change.
	 */
	String activeNet;

	@Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		String action = receivedIntent.getAction();

		if (EmMainActivity.instance != null && EmMainActivity.uiHandler != null)
		{
			// With the network disabled, keepalive falls through to the else branch and is handled
			// as a connectivity check.
			if (action != null && action.compareTo("keepalive") == 0
					&& NetUtils.enableNetwork(EmApplication.mContext))
			{
				Intent intent = new Intent(context, EmPingService.class);
				context.startService(intent);
			}
			else
			{
				ConnectivityManager conManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isAvailable())
				{
					// A repeat of the same type, e.g. WIFI after WIFI, skips relogin, so repeated
					// broadcasts do not start it twice.
					if (activeNet == null || !activeNet.equals(networkInfo.getTypeName()))
					{
						activeNet = networkInfo.getTypeName();
						if (EmMainActivity.instance != null && EmNetManager.getInstance() != null
								&& EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE
								&& EmNetManager.getInstance().conflict == false && EmNetManager
								.getInstance().logining == false)
						{ // relogin server
							Message sendmsg = new Message();
							sendmsg.what = 4885;
							EmMainActivity.uiHandler.sendMessage(sendmsg);
							// Relogin runs on its own new thread, off the receiver's main thread.
							EmMainActivity.ReloginThread rosterThread = new EmMainActivity.ReloginThread();
							Thread thread = new Thread(rosterThread);
							thread.start();
						}
					}
				}
				else if (networkInfo != null && !networkInfo.isAvailable())
				{
					// An unavailable network and no network at all take the same path.
					Message sendmsg = new Message();
					sendmsg.what = 4884;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
					activeNet = null;
				}
				else
				{ // none network
					Message sendmsg = new Message();
					sendmsg.what = 4884;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
					activeNet = null;
				}
			}
		}
	}
}
