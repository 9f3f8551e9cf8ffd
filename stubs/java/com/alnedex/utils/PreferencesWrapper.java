/*
 * Stand-in for the SIP library's batched settings editor (com.alnedex.utils.PreferencesWrapper),
 * which is not served. Edits between startEditing and endEditing are written together, to the
 * same file as PreferencesProviderWrapper.
 */
package com.alnedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper {

	private final SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public PreferencesWrapper(Context ctx) {
		prefs = ctx.getSharedPreferences(PreferencesProviderWrapper.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void startEditing() {
		editor = prefs.edit();
	}

	public void endEditing() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
