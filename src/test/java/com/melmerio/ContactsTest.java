/*
 * Checks the contacts tab against a contacts provider registered at start. A tapped row must
 * appear normalized in the dialer, and the tab must close its cursor when its fragment is removed.
 * prepareNumber is checked against a table of country codes and inputs.
 */
package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.melmerio.ui.services.ContactsFragment;

import org.junit.Test;

/** The contacts tab hands a tapped number to the dialer. */
public class ContactsTest extends StartedApp {
	@Test
	public void tappedContactShowsItsNormalizedNumberInTheDialer() {
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Contacts.DISPLAY_NAME, "Li Lei");
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "138 0013-8000");
		// One phone row with a space and a dash, which the dialer must show as 8613800138000 under
		// country code 86.
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
		home.getSupportActionBar().setSelectedNavigationItem(1);
		Host.waitFor(() -> home.findViewById(R.id.contacts_list) != null);
		ListView list = (ListView) home.findViewById(R.id.contacts_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// The switch to the dialer tab happens on the main looper, so the test runs it until index
		// 0 is selected.
		Host.waitFor(() -> home.getSupportActionBar().getSelectedNavigationIndex() == 0);
		assertEquals("Dialer", home.getSupportActionBar().getSelectedTab().getText());
		assertEquals("8613800138000", ((EditText) home.findViewById(R.id.digits)).getText().toString());
		Cursor cursor = ((CursorAdapter) list.getAdapter()).getCursor();
		FragmentManager fm = home.getSupportFragmentManager();
		// Removing the fragment found in the content area must close the list's cursor.
		fm.beginTransaction().remove(fm.findFragmentById(android.R.id.content)).commit();
		fm.executePendingTransactions();
		assertTrue(cursor.isClosed());
	}

	@Test
	public void prepareNumberAppliesChinaRulesOnlyForCountryCode86() {
		home.getSupportActionBar().setSelectedNavigationItem(1);
		Host.waitFor(() -> home.findViewById(R.id.contacts_list) != null);
		ContactsFragment contacts = (ContactsFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Under 86: 13800138000 gains 86, 01012345678 loses its 0 and gains 86, 0044123456 stays,
		// +4412345 loses the plus, 2345678 stays, and "0" becomes "86". Under 1 nothing changes.
		String[][] cases = { // cc, number, prepared
				{ "86", "13800138000", "8613800138000" }, { "86", "01012345678", "861012345678" },
				{ "86", "0044123456", "0044123456" }, { "86", "+4412345", "4412345" },
				{ "86", "2345678", "2345678" }, { "86", "0", "86" }, { "1", "13800138000", "13800138000" }, { "1", "0101", "0101" } };
		for (String[] c : cases) {
			acc.cc = c[0];
			// The message names the case, so a failure shows which country code and number broke.
			assertEquals(c[0] + " " + c[1], c[2], contacts.prepareNumber(c[1]));
		}
	}
}
