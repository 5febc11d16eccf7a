/*
 * Exercises the dialer through its views: delete, hotline and call buttons, the dial dialog opened
 * by the dial button, the routes it offers and the IDD access number the call bar picks. SIP calls
 * are read back from SipService.requests, and phone calls from nextStarted as an action and data
 * string.
 */
package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.melmerio.service.SipService;
import com.melmerio.widgets.DialerCallBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The dialer: number field, call bar and the dial dialog's routes. */
public class DialerTest extends StartedApp {
	private EditText digits() {
		return (EditText) home.findViewById(R.id.digits);
	}

	/** Opens the dial dialog for num and returns it. */
	private Dialog dial(String num) {
		digits().setText(num);
		click(R.id.dialButton);
		// The dialog is taken as the latest one shown, so the dial button must have opened a new
		// one.
		return ShadowDialog.getLatestDialog();
	}

	private boolean shown(Dialog d, int id) {
		return d.getWindow().findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void callBarEditsTheNumberAndCallsThroughTheSipEngine() {
		digits().setText("123");
		click(R.id.deleteButton);
		assertEquals("12", digits().getText().toString());
		// A long press on delete clears the whole field, while a click removes one digit.
		home.findViewById(R.id.deleteButton).performLongClick();
		assertEquals("", digits().getText().toString());
		click(R.id.dialCrmButton);
		assertEquals("CALL tel:4008001000", nextStarted());
		dial("8613800138000").getWindow().findViewById(R.id.btnIpCall).performClick();
		click(R.id.dialVideoButton);
		// "restart" comes from the account startup; the IP-call route and the video button each
		// add one request, in that order.
		assertEquals("[restart, call 8613800138000, video 8613800138000]", SipService.requests.toString());
	}

	@Test
	public void dialDialogOffersTheRoutesTheAccountAllows() {
		Dialog d = dial("0044123456");
		int[] routes = { R.id.btnIpCall, R.id.btnCbCall, R.id.btnAdCall, R.id.btnIddCall, R.id.btnVerifyCall };
		for (int id : routes) {
			assertTrue(shown(d, id));
		}
		// With no active network, callback off, no ad number and the account verified, the same
		// dialog must hide all five routes.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		acc.can_callback = "0";
		acc.num_ad = "";
		acc.verified = 1;
		d = dial("13800138000");
		for (int id : routes) {
			assertTrue(!shown(d, id));
		}
	}

	@Test
	public void eachRouteEndsInItsCallOrRequest() {
		dial("0044123456").getWindow().findViewById(R.id.btnAdCall).performClick();
		// The ad route dials an access number, a comma pause, the number and a closing #.
		assertEquals("CALL tel:12593,0044123456#", nextStarted());
		dial("0044123456").getWindow().findViewById(R.id.btnIddCall).performClick();
		// Either access number is accepted for the IDD route.
		assertTrue(nextStarted().matches("CALL tel:(17951|12593),0044123456#"));
		dial("0044123456").getWindow().findViewById(R.id.btnCbCall).performClick();
		assertAlert(R.string.txt_cb_success);
		assertTrue(Host.server.callbacks.contains(acc.user + " 0044123456"));
		dial("0044123456").getWindow().findViewById(R.id.btnVerifyCall).performClick();
		assertEquals("CALL tel:4008002000", nextStarted());
		Dialog d = dial("1");
		d.getWindow().findViewById(R.id.btnCancel).performClick();
		assertTrue(!d.isShowing());
	}

	@Test
	public void iddAccessNumberFollowsCountryPrefixAndLength() {
		DialerCallBar bar = (DialerCallBar) home.findViewById(R.id.dialerCallBar);
		// JSON keyed by country code: the allowed number prefixes, "*" meaning any, and the access
		// numbers to use.
		acc.idds = "{\"86\":{\"allow\":[\"00\"],\"access\":[\"17951\"]},\"81\":{\"allow\":[\"*\"],\"access\":[\"0120\"]}}";
		String[][] cases = { // cc, number, access number
				{ "86", "0044123456", "17951" }, { "86", "13800138000", "" }, { "86", "0044", "" },
				{ "81", "13800138000", "0120" }, { "1", "0044123456", "" }, { "_", "0044123456", "17951" } };
		for (String[] c : cases) {
			acc.cc = c[0];
			digits().setText(c[1]);
			assertEquals(c[0] + " " + c[1], c[2], bar.getIDDAccessNum());
		}
	}
}
