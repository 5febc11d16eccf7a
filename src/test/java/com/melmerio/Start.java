package com.melmerio;

import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.calrozo.app.InvApp;
import com.melmerio.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (README: the start) and prints what the home shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		HomeActivity home = Host.start();
		final InvApp app = (InvApp) home.getApplication();
		Host.waitFor(() -> app.getAcc().balance.length() > 0);
		ActionBar bar = home.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(bar.getTabAt(i).getText());
		}
		EditText digits = (EditText) home.findViewById(R.id.digits);
		System.out.println("== " + home.getString(R.string.app_name) + " (server " + app.getAcc().cfg_url + ")");
		System.out.println("tabs:    " + tabs + "  (selected: " + bar.getSelectedTab().getText() + ")");
		System.out.println("number:  [" + digits.getText() + "] hint: " + digits.getHint());
		System.out.println("balance: " + ((TextView) home.findViewById(R.id.txt_balance)).getText());
		System.out.println("account: " + app.getAcc().user + "@" + app.getAcc().domain);
	}
}
