package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.actionbarsherlock.app.ActionBar;
import com.melmerio.ui.HomeActivity;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@BeforeClass
	public static void server() throws IOException {
		Host.startServer();
	}

	@Test
	public void homeShowsThreeTabsAndTheDialerWithItsCallBar() {
		HomeActivity home = Host.start();
		ActionBar bar = home.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Dialer", bar.getTabAt(0).getText());
		assertEquals("Contacts", bar.getTabAt(1).getText());
		assertEquals("Services", bar.getTabAt(2).getText());
		assertEquals("Dialer", bar.getSelectedTab().getText());
		assertNotNull(home.findViewById(R.id.digits));
		assertNotNull(home.findViewById(R.id.dialButton));
	}
}
