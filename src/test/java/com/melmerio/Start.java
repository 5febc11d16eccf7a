/*
 * Starts the home screen, waits for the account's balance, then prints the tabs, number field,
 * balance and account. It then adds one phone contact, opens the Contacts tab and taps the first
 * row. It waits for the Dialer tab to be selected again and prints what the tap put in the number
 * field. Last, it opens the Services tab and prints its five button labels once the alerts label
 * no longer ends in "(0)".
 */
package com.melmerio;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calrozo.app.InvApp;
import com.melmerio.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (README: the start) and prints what the home shows:
 * the Dialer tab, a contact tapped in the Contacts tab, the Services tab. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		HomeActivity home = Host.start();
		final InvApp app = (InvApp) home.getApplication();
		// The prints below read the account, so they run only after the balance is non-empty.
		Host.waitFor(() -> app.getAcc().balance.length() > 0);
		ActionBar bar = home.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		// Joins tab titles with " | " and no leading separator, so three tabs print as "A | B |
		// C".
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(bar.getTabAt(i).getText());
		}
		EditText digits = (EditText) home.findViewById(R.id.digits);
		System.out.println("== " + home.getString(R.string.app_name) + " (server " + app.getAcc().cfg_url + ")");
		System.out.println("tabs:    " + tabs + "  (selected: " + bar.getSelectedTab().getText() + ")");
		System.out.println("number:  [" + digits.getText() + "] hint: " + digits.getHint());
		System.out.println("balance: " + ((TextView) home.findViewById(R.id.txt_balance)).getText());
		System.out.println("account: " + app.getAcc().user + "@" + app.getAcc().domain);
		// The phone's contacts (host's part), then a tap in the Contacts tab.
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Contacts.DISPLAY_NAME, "Li Lei");
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "138 0013-8000");
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
		// Navigation index 1 is the second tab, Contacts; index 2 below is the third, Services.
		bar.setSelectedNavigationItem(1);
		// The tab's views are looked up only after this wait, since they may not exist when the
		// tab is first selected.
		Host.waitFor(() -> home.findViewById(R.id.contacts_list) != null);
		ListView list = (ListView) home.findViewById(R.id.contacts_list);
		Cursor c = (Cursor) list.getAdapter().getItem(0);
		// Columns 1 and 2 are read by position, so this output depends on the provider's column
		// order.
		System.out.println("contacts: " + list.getAdapter().getCount() + ", first: " + c.getString(1) + " " + c.getString(2));
		list.performItemClick(null, 0, 0);
		// The tap is expected to switch back to the first tab, index 0, before the number field is
		// read.
		Host.waitFor(() -> bar.getSelectedNavigationIndex() == 0);
		System.out.println("tapped, " + bar.getSelectedTab().getText() + " tab number: [" + digits.getText() + "]");
		bar.setSelectedNavigationItem(2);
		Host.waitFor(() -> home.findViewById(R.id.btn_service_alerts) != null);
		final TextView alerts = (TextView) home.findViewById(R.id.btn_service_alerts);
		// Waits until the alerts label shows a count other than zero, which means the alert count
		// has arrived.
		Host.waitFor(() -> !alerts.getText().toString().endsWith("(0)"));
		System.out.println("services: " + alerts.getText() + " | "
				+ ((TextView) home.findViewById(R.id.btn_service_crm)).getText() + " | "
				+ ((TextView) home.findViewById(R.id.btn_service_setting)).getText() + " | "
				+ ((TextView) home.findViewById(R.id.btn_service_shop)).getText() + " | "
				+ ((TextView) home.findViewById(R.id.btn_service_invite)).getText());
	}
}
