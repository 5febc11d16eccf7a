/*
 * Drives GmAccount against the config server and checks what ends up on the server, in the
 * accounts provider, in saved settings and in alerts. Each test uses the app, home and acc fields
 * it inherits. Host.server exposes the server's per-device account records, callbacks and
 * verifications for the assertions.
 */
package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.calrozo.account.GmAccount;
import com.melmerio.api.SipProfile;
import com.melmerio.service.SipService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The account's server calls, through the started app, against the config server replacement. */
public class AccountTest extends StartedApp {
	@Test
	public void startupWritesTheAccountAndSettingsThatANewAccountReadsBack() {
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "username", "reg_uri" }, null, null, null);
		assertTrue(c.moveToFirst());
		// The SIP username written at startup is the card id the server holds for this device.
		assertEquals(Host.server.account(acc.udid).cardId, c.getString(0));
		assertEquals("sip:sip.operator.test", c.getString(1));
		c.close();
		assertTrue(SipService.requests.contains("restart"));
		// A fresh GmAccount reads what the first one saved, so user, pin and domain must persist
		// across instances.
		GmAccount next = new GmAccount(app);
		assertEquals(acc.user, next.user);
		assertEquals(acc.pin, next.pin);
		assertEquals("sip.operator.test", next.domain);
		acc.cc = "81";
		acc.saveSetting();
		assertEquals("81", new GmAccount(app).cc);
	}

	@Test
	public void balanceReachesTheDialer() {
		String held = Host.server.account(acc.udid).balance.toPlainString();
		assertEquals(held, ((TextView) home.findViewById(R.id.txt_balance)).getText().toString());
		// Checks every log line, so neither the base64 of the PIN's MD5 nor the field name
		// card_pin may appear in any of them.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(GmAccount.my_base64_encode(GmAccount.md5(acc.pin)))
					|| item.msg.contains("card_pin"));
		}
	}

	@Test
	public void registeringACardAlertsSuccessAndABadCardInvalidPin() {
		// The first pin is refused by the server and the second accepted, after which the card id
		// belongs to this device.
		acc.regpin("20000003", "99999999");
		assertAlert(R.string.txt_invalid_pin);
		acc.regpin("20000003", "14142135");
		assertAlert(R.string.txt_reg_success);
		assertEquals("20000003", Host.server.account(acc.udid).cardId);
	}

	@Test
	public void topUpGrowsTheBalanceOnceAndFailsWithAUsedPin() {
		acc.topup("27182818");
		assertAlert(R.string.txt_topup_success);
		// Success is alerted before the balance refresh completes, so the test waits for the new
		// balance.
		assertTrue(Host.waitFor(() -> acc.balance.equals("21.00")));
		acc.topup("27182818");
		assertAlert(R.string.txt_topup_fails);
	}

	@Test
	public void callbackAlertsSuccessAndFailsWhenTheServerRefuses() {
		acc.do_callback("8613800138000");
		assertAlert(R.string.txt_cb_success);
		assertTrue(Host.server.callbacks.contains(acc.user + " 8613800138000"));
		// The spaced number is refused; with verification possible but not done, the callback
		// instead dials the verify number with the account id and the target.
		acc.do_callback("138 0013 8000");
		assertAlert(R.string.txt_cb_fails);
		acc.canverify = "1";
		acc.realverified = 0;
		acc.do_callback("8613800138000");
		assertEquals("CALL tel:4008002000**" + acc.id + "*8613800138000#", nextStarted());
	}

	@Test
	public void verifyPhoneSendsCountryCodeAndPhoneOffTheMainThread() throws InterruptedException {
		acc.phone = "13800138000";
		acc.verifyPhone();
		// The main looper stands still: the request must go out from a thread of its own.
		long end = System.currentTimeMillis() + 10000;
		while (!Host.server.verifications.contains("86 13800138000") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(Host.server.verifications.contains("86 13800138000"));
	}
}
