/*
 * Maps one SIP account between the accounts content provider and plain public fields.
 * getProfileFromDbId reads a row through the content resolver into the fields, and
 * getDbContentValues goes the other way for insert or update. The proxy list is kept in one column
 * joined by "|".
 */
package com.melmerio.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.melmerio.db.DBProvider;

/** A SIP account, one row of the accounts table. */
public class SipProfile {
	/**
	 * ACCOUNT_URI addresses the whole table, which DBProvider matches as ACCOUNTS; the base with
	 * its trailing slash gets an id appended to form accounts/<id>.
	 */
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts");
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + DBProvider.AUTHORITY + "/accounts/");

	/**
	 * -1 marks a profile with no row yet; getDbContentValues then leaves id out so the database
	 * assigns one.
	 */
	public long id = -1;
	public String wizard;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String[] proxies;
	public int reg_timeout;
	public int ka_interval;
	public int publish_enabled;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;

	/** The profile stored under id, or an empty profile when there is no such row. */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		SipProfile p = new SipProfile();
		Cursor c = ctxt.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId), projection, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ContentValues cv = new ContentValues();
					// Copying the row into ContentValues lets columns be read by name whatever the
					// projection's order. A column left out of the projection comes back null, and
					// unboxing getAsLong or getAsInteger into the long and int fields then throws,
					// so the projection must hold every numeric column read here, as
					// DBProvider.ACCOUNT_FULL_PROJECTION does.
					DatabaseUtils.cursorRowToContentValues(c, cv);
					p.id = cv.getAsLong("id");
					p.wizard = cv.getAsString("wizard");
					p.display_name = cv.getAsString("display_name");
					p.acc_id = cv.getAsString("acc_id");
					p.reg_uri = cv.getAsString("reg_uri");
					// Example: "a|b" becomes {"a", "b"}; split takes a regular expression, hence
					// the escaped pipe.
					p.proxies = cv.getAsString("proxy") == null ? null : cv.getAsString("proxy").split("\\|");
					p.reg_timeout = cv.getAsInteger("reg_timeout");
					p.ka_interval = cv.getAsInteger("ka_interval");
					p.publish_enabled = cv.getAsInteger("publish_enabled");
					p.realm = cv.getAsString("realm");
					p.username = cv.getAsString("username");
					p.data = cv.getAsString("data");
					p.scheme = cv.getAsString("scheme");
					p.datatype = cv.getAsInteger("datatype");
					p.transport = cv.getAsInteger("transport");
				}
			} finally {
				c.close();
			}
		}
		return p;
	}

	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id >= 0) {
			cv.put("id", id);
		}
		cv.put("wizard", wizard);
		cv.put("display_name", display_name);
		cv.put("acc_id", acc_id);
		cv.put("reg_uri", reg_uri);
		cv.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		cv.put("reg_timeout", reg_timeout);
		cv.put("ka_interval", ka_interval);
		cv.put("publish_enabled", publish_enabled);
		cv.put("realm", realm);
		cv.put("username", username);
		cv.put("data", data);
		cv.put("scheme", scheme);
		cv.put("datatype", datatype);
		cv.put("transport", transport);
		return cv;
	}
}
