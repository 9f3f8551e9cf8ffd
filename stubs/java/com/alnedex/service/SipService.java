/*
 * Stand-in for the SIP library's service (com.alnedex.service.SipService), which is not served;
 * its native phone stack is not rebuilt. Answers the start and bind intents Me95040 sends (action
 * com.alnedex.service.SipService): start registers the "outgoing_activity" that uses it, bind
 * returns the ISipService binder. Registration needs no server: each time a client binds, and
 * whenever the account rows change while the service runs, every active account with a user name
 * and password is marked registered (200, expires 3600) in the provider's status rows, others as
 * refused (401), posted to the main looper as a registrar's answer would come. Calls go to the
 * UAStateReceiver it owns, which it also hands to HeadsetButtonReceiver.
 * Runtime receivers: ACTION_OUTGOING_UNREGISTER (the last activity gone stops the service) and
 * ACTION_SIP_REQUEST_RESTART (unregister, then register again).
 */
package com.alnedex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.alnedex.api.ISipService;
import com.alnedex.api.SipManager;
import com.alnedex.api.SipProfile;
import com.alnedex.api.SipProfileState;
import com.alnedex.pjsip.UAStateReceiver;

import java.util.HashSet;
import java.util.Set;

public class SipService extends Service {

	private static final int REGISTRATION_EXPIRES = 3600;
	private static final int SIP_UNAUTHORIZED = 401;

	private static UAStateReceiver userAgent;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<ComponentName> outgoingActivities = new HashSet<ComponentName>();
	private ContentObserver accountObserver;

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(final String target, final int accountId, final Bundle options) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (userAgent != null) {
						userAgent.makeCall(target, accountId, options);
					}
				}
			});
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SipManager.ACTION_OUTGOING_UNREGISTER.equals(intent.getAction())) {
				ComponentName activity = intent.getParcelableExtra(SipManager.EXTRA_OUTGOING_ACTIVITY);
				if (activity != null && outgoingActivities.remove(activity) && outgoingActivities.isEmpty()) {
					stopSelf();
				}
			} else if (SipManager.ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
				unregisterAccounts();
				registerAccounts();
			}
		}
	};

	/** The stack of the running service, or null when it does not run. */
	public static UAStateReceiver getUAStateReceiver() {
		return userAgent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		userAgent = new UAStateReceiver(this);
		HeadsetButtonReceiver.setService(userAgent);
		IntentFilter filter = new IntentFilter(SipManager.ACTION_OUTGOING_UNREGISTER);
		filter.addAction(SipManager.ACTION_SIP_REQUEST_RESTART);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		accountObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				registerAccounts();
			}
		};
		getContentResolver().registerContentObserver(SipProfile.ACCOUNT_URI, true, accountObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ComponentName activity = intent == null ? null
				: (ComponentName) intent.getParcelableExtra(SipManager.EXTRA_OUTGOING_ACTIVITY);
		if (activity != null) {
			outgoingActivities.add(activity);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		registerAccounts();
		return binder;
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(accountObserver);
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		userAgent.stop();
		HeadsetButtonReceiver.setService(null);
		userAgent = null;
		unregisterAccounts();
		super.onDestroy();
	}

	/** Posts the registration of every account. */
	private void registerAccounts() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setAccountsStatus(true);
			}
		});
	}

	private void unregisterAccounts() {
		setAccountsStatus(false);
	}

	private void setAccountsStatus(boolean register) {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ID,
				SipProfile.FIELD_ACTIVE, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA }, null, null, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				ContentValues status = new ContentValues();
				if (!register) {
					status.put(SipProfileState.STATUS_CODE, 0);
					status.put(SipProfileState.STATUS_TEXT, "");
					status.put(SipProfileState.EXPIRES, 0);
				} else if (c.getInt(1) != 0 && !TextUtils.isEmpty(c.getString(2)) && !TextUtils.isEmpty(c.getString(3))) {
					status.put(SipProfileState.STATUS_CODE, SipProfileState.STATUS_OK);
					status.put(SipProfileState.STATUS_TEXT, "OK");
					status.put(SipProfileState.EXPIRES, REGISTRATION_EXPIRES);
				} else {
					status.put(SipProfileState.STATUS_CODE, SIP_UNAUTHORIZED);
					status.put(SipProfileState.STATUS_TEXT, "Unauthorized");
					status.put(SipProfileState.EXPIRES, 0);
				}
				getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE,
						c.getLong(0)), status, null, null);
			}
		} finally {
			c.close();
		}
	}
}
