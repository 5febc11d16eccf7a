/*
 * Gathers preference writes in one editor, opened by startEditing and written by endEditing with a
 * synchronous commit; endEditing without a prior startEditing does nothing.
 */
package com.melmerio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Batches changes to the SIP preferences between startEditing and endEditing. */
public class PreferencesWrapper {
	private final SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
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
