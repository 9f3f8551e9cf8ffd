/*
 * Stand-in for the SIP library's settings access (com.alnedex.utils.PreferencesProviderWrapper),
 * which is not served. The library serves its settings through a provider to its other process;
 * the stand-in runs in the app's process and keeps them in one SharedPreferences file.
 */
package com.alnedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferencesProviderWrapper {

	/** The file that holds the stand-in's settings. */
	public static final String PREFS_NAME = "com.alnedex_preferences";
	/** Marks that the first-run setup was done; a state, not a setting, so a reset keeps it. */
	public static final String HAS_ALREADY_SETUP = "has_already_setup";

	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context ctx) {
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** Drops every stored setting so each reads its default again. */
	public void resetAllDefaultValues() {
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (!HAS_ALREADY_SETUP.equals(entry.getKey())) {
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}
}
