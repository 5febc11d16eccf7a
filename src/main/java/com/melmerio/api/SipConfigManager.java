/*
 * Writes single boolean settings straight into the app's default shared preferences, committing
 * each one synchronously.
 */
package com.melmerio.api;

import android.content.Context;
import android.preference.PreferenceManager;

public final class SipConfigManager {
	private SipConfigManager() {
	}

	public static void setPreferenceBooleanValue(Context ctxt, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(ctxt).edit().putBoolean(key, value).commit();
	}
}
