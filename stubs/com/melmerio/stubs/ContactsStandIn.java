/*
 * Stand-in for the phone's contacts database, which Robolectric lacks: phone rows (_id,
 * display_name, data1 = number) kept in memory behind ContactsContract's authority, insert and
 * query only.
 * The start and the tests register it; the app's manifest does not.
 */
package com.melmerio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "display_name", "data1" };
	private final List<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Every row, with every column. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Ignores projection, selection and sort order, unlike Android's contacts provider, which
		// applies them.
		MatrixCursor c = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			c.addRow(row);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = rows.size() + 1;
		rows.add(new Object[] { id, values.getAsString(COLUMNS[1]), values.getAsString(COLUMNS[2]) });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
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
