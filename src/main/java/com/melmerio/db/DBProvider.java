/*
 * Serves the SIP accounts table from a private SQLite database through a content provider. A
 * UriMatcher sorts URIs into the whole table or one row. idArg turns a row URI into the argument
 * for "id = ?", which replaces any caller selection in query and update. Writes notify observers
 * of the given URI, and queries register their cursors for those notifications.
 */
package com.melmerio.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melmerio.api.SipProfile;

/** The SIP accounts table behind SipProfile.ACCOUNT_URI. */
public class DBProvider extends ContentProvider {
	public static final String AUTHORITY = "com.melmerio.db";
	private static final String TABLE = "accounts";
	/**
	 * Same columns and order as the CREATE TABLE; this is the projection that lets
	 * SipProfile.getProfileFromDbId fill every field.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { "id", "wizard", "display_name", "acc_id",
			"reg_uri", "proxy", "reg_timeout", "ka_interval", "publish_enabled", "realm", "username",
			"data", "scheme", "datatype", "transport" };

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, TABLE, ACCOUNTS);
		// "*" matches any single segment, so accounts/abc also counts as a row URI and reaches SQL
		// as the string "abc" compared with id.
		URI_MATCHER.addURI(AUTHORITY, TABLE + "/*", ACCOUNTS_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database file and its table are created on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		helper = new SQLiteOpenHelper(getContext(), "melmerio.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, wizard TEXT,"
						+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, reg_timeout INTEGER,"
						+ " ka_interval INTEGER, publish_enabled INTEGER, realm TEXT, username TEXT,"
						+ " data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The id of an accounts/<id> URI, null for the accounts URI. */
	private String[] idArg(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return null;
		case ACCOUNTS_ID:
			return new String[] { uri.getLastPathSegment() };
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] id = idArg(uri);
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, id == null ? selection : "id = ?",
				id == null ? selectionArgs : id, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Called only so that an unknown URI throws IllegalArgumentException; the values are
		// inserted the same way whether the URI names the table or a row.
		idArg(uri);
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new rowid is the id column because that column is the INTEGER PRIMARY KEY.
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] id = idArg(uri);
		// A row URI ignores the caller's selection and arguments entirely.
		int n = helper.getWritableDatabase().update(TABLE, values, id == null ? selection : "id = ?",
				id == null ? selectionArgs : id);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
