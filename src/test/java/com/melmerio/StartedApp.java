package com.melmerio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calrozo.account.GmAccount;
import com.calrozo.app.InvApp;
import com.melmerio.ui.HomeActivity;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Base of the tests: the app started against the config server replacement, start-up done. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
	protected HomeActivity home;
	protected InvApp app;
	protected GmAccount acc;

	@BeforeClass
	public static void server() throws IOException {
		// Runs once per test class, before any startUp.
		Host.startServer();
	}

	@Before
	public void startUp() {
		home = Host.start();
		app = (InvApp) home.getApplication();
		acc = app.getAcc();
		// Start-up counts as done only when both the balance and bc_canbind are set.
		assertTrue(Host.waitFor(() -> acc.balance.length() > 0 && acc.bc_canbind > 0));
	}

	protected void assertToast(String text) {
		// Only the latest toast counts, so a matching toast followed by another one fails.
		assertTrue(Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	protected void assertAlert(int text) {
		assertToast(app.getString(text));
	}

	protected void click(int id) {
		home.findViewById(id).performClick();
	}

	/** Waits for the next started activity and returns its action and data as a dialer reads
	 * them (scheme and decoded scheme-specific part), e.g. "CALL tel:1#". */
	protected String nextStarted() {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand out the intent it found.
		Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		Uri d = next[0] == null ? null : next[0].getData();
		// Null when nothing started within the wait; the action loses its "android.intent.action."
		// prefix.
		return next[0] == null ? null : next[0].getAction().replace("android.intent.action.", "") + " "
				+ (d == null ? null : d.getScheme() + ":" + d.getSchemeSpecificPart());
	}
}
