/*
 * Hooks the given roster listener into EmNetManager, makes the manager the Roster's static
 * callback, then reloads the roster over the current connection.
 */
package com.pelvevik.mobile.activity;

import android.util.Log;

import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.util.EmNetManager;

import org.jivesoftware.smack.Roster;

class RosterThread implements Runnable {
	EmRosterInterface instance;
	public RosterThread(EmRosterInterface instance) {
		super();
		this.instance = instance;
	}

	public void run() {
		try {
			
				EmNetManager.getInstance().setRosterInterface(instance);
				Roster.rosterinterface = EmNetManager.getInstance();			

				EmNetManager.getInstance().getConnection().getRoster().reload();
				
		} catch (Exception e) {
			// Any failure is only logged; the roster reload is not retried.
			Log.i("RosterThread", e.toString());
		
		}
	}

}
