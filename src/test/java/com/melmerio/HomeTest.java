/*
 * Checks the home screen's three tabs with the Dialer selected and the dialer's views present. It
 * also checks one keyguard variant, which lets the window show over the lock screen, and one video
 * variant, which reports no camera.
 */
package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.melmerio.utils.keyguard.Keyguard5;
import com.melmerio.utils.video.VideoUtils3;

import org.junit.Test;

public class HomeTest extends StartedApp {
	@Test
	public void homeShowsThreeTabsAndTheDialerWithItsCallBar() {
		ActionBar bar = home.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Dialer", bar.getTabAt(0).getText());
		assertEquals("Contacts", bar.getTabAt(1).getText());
		assertEquals("Services", bar.getTabAt(2).getText());
		assertEquals("Dialer", bar.getSelectedTab().getText());
		assertNotNull(home.findViewById(R.id.digits));
		assertNotNull(home.findViewById(R.id.dialButton));
	}

	@Test
	public void utilityVariantsShowAboveTheLockScreenAndReportNoCamera() {
		new Keyguard5().initActivity(home);
		// Masks the one flag bit, since other window flags may be set as well.
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue(new VideoUtils3().getVideoCaptureDevices(app).isEmpty());
	}
}
