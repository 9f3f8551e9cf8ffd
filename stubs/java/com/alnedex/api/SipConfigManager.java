/*
 * Stand-in for the SIP library's static access to its settings (com.alnedex.api.SipConfigManager),
 * which is not served. The settings live in the stand-in's preferences (PreferencesProviderWrapper).
 */
package com.alnedex.api;

import android.content.Context;

import com.alnedex.utils.PreferencesProviderWrapper;

public class SipConfigManager {

	public static boolean getPreferenceBooleanValue(Context ctx, String key, Boolean defaultValue) {
		return new PreferencesProviderWrapper(ctx).getPreferenceBooleanValue(key, defaultValue.booleanValue());
	}

	public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
		new PreferencesProviderWrapper(ctx).setPreferenceBooleanValue(key, value);
	}
}
