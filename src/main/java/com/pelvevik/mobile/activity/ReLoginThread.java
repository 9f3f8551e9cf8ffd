/*
 * Reconnects the chat login: it pushes the saved server address, port and service into
 * EmNetManager, sets login credentials from the current own jid and password, then starts the
 * login loading screen from EmMainActivity.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

class ReLoginThread implements Runnable {
	public ReLoginThread() {

	}
	public void run() {

		IndividualSetting set = IndividualSetting.getInstance();
		EmNetManager.getInstance().setServSetting(
				set.getServAddr(), set.getServPort());

		EmNetManager.getInstance().setServerce("chatserver.example");
		
		// The part before '@' becomes the user name, with each '#' turned back into '@'.
		String[] jids = EmMainActivity.ownjid.split("@");
		
				EmNetManager
						.getInstance()
						.setLoginInfo(
								jids[0].replace('#', '@'),
								EmMainActivity.pwd, "gloox2008");

				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putInt("state", IndividualSetting.getInstance()
						.getState(EmMainActivity.ownjid).ordinal());

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);

				mIntent.setClass(EmMainActivity.instance,
						EmLoginLoadingActivity.class);

				EmMainActivity.instance.startActivityForResult(mIntent, 23);
		
	}
	
}
