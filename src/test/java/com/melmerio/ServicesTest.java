/*
 * Drives the services tab: the messages counter, pages loaded into its WebView, the invite
 * choices, the settings panel, card registration and top-up, the bind button and the tel: links
 * the WebView intercepts. Before each test the tab is selected and the test waits for the web
 * view, because the fragment transaction runs on the main looper.
 */
package com.melmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melmerio.service.SipService;
import com.melmerio.ui.services.ServicesFragment;
import com.melmerio.widgets.DialerCallBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The services tab: alerts, pages, invite, settings, card registration, bind and tel: links. */
public class ServicesTest extends StartedApp {
	private WebView web;

	@Before
	public void showServices() {
		// Index 2 is Services, the third tab added by HomeActivity.
		home.getSupportActionBar().setSelectedNavigationItem(2);
		Host.waitFor(() -> home.findViewById(R.id.word_web_view) != null);
		web = (WebView) home.findViewById(R.id.word_web_view);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private String page() {
		// The shadow records the last URL loaded, so page() reads what the tab last asked the
		// WebView to show.
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void alertsCountClearedByOpeningTheMessages() {
		// The server starts this device with one unread message; opening the messages must clear
		// it both on screen and on the server.
		assertTrue(Host.waitFor(() -> text(R.id.btn_service_alerts).equals("Messages (1)")));
		click(R.id.btn_service_alerts);
		assertTrue(Host.waitFor(() -> text(R.id.btn_service_alerts).equals("Messages (0)")));
		assertEquals(0, Host.server.account(acc.udid).alerts);
		// The messages page carries the encoded udid as a query parameter.
		assertTrue(page().startsWith(acc.cfg_url + "/msg/1?udid=" + acc.encUdid));
	}

	@Test
	public void crmShopAndInviteReachTheirPagesAndMessages() {
		click(R.id.btn_service_crm);
		assertTrue(page().startsWith(acc.cfg_url + "/help/" + acc.encUdid + "?"));
		click(R.id.btn_service_shop);
		assertTrue(page().startsWith(acc.cfg_url + "/shop/?"));
		click(R.id.btn_service_invite);
		// Invite item 0 sends an SMS and item 1 a share intent with no data; cancelling brings
		// back the second service list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("SENDTO smsto:", nextStarted());
		click(R.id.btn_service_invite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("SEND null", nextStarted());
		click(R.id.btn_service_invite);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(() -> home.findViewById(R.id.service_list2).getVisibility() == View.VISIBLE));
	}

	@Test
	public void settingsShowBindStateAndSetTheCountryCode() {
		acc.phone = "13800138000";
		click(R.id.btn_service_setting);
		assertEquals(View.VISIBLE, home.findViewById(R.id.setting_view).getVisibility());
		assertTrue(((TextView) home.findViewById(R.id.ed_cardpin)).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("86", text(R.id.ed_countrycode));
		// The bind label is filled in later, hence the wait.
		assertTrue(Host.waitFor(() -> text(R.id.lbl_bindnum).equals("Your phone number: 13800138000")));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_bind).getVisibility());
		((TextView) home.findViewById(R.id.ed_countrycode)).setText("81");
		// Editing the country code field updates acc.cc at once, without any save step.
		assertEquals("81", acc.cc);
	}

	@Test
	public void registerTopUpAndBadInput() {
		click(R.id.btn_service_setting);
		((TextView) home.findViewById(R.id.ed_cardid)).setText("20000001");
		((TextView) home.findViewById(R.id.ed_cardpin)).setText("31415926");
		click(R.id.btn_register);
		assertAlert(R.string.txt_reg_success);
		((TextView) home.findViewById(R.id.ed_cardid)).setText("");
		((TextView) home.findViewById(R.id.ed_cardpin)).setText("12");
		click(R.id.btn_register);
		assertToast(app.getString(R.string.txt_invalid_pin_input));
		((TextView) home.findViewById(R.id.ed_cardpin)).setText("99999999");
		click(R.id.btn_register);
		assertAlert(R.string.txt_topup_fails);
	}

	@Test
	public void bindButtonAndTelLinksPlaceTheirCalls() {
		click(R.id.btn_service_setting);
		click(R.id.btn_bind);
		assertEquals("CALL tel:4008002000", nextStarted());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// tel:0 and tel:-1 map to two fixed service numbers; telprompt asks first, then on confirm
		// sends an ignore request to the SIP engine and dials the number. Non-tel URLs return
		// false and load as usual.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0"));
		assertEquals("CALL tel:4008001000", nextStarted());
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:-1"));
		assertEquals("CALL tel:4008002000", nextStarted());
		assertTrue(client.shouldOverrideUrlLoading(web, "telprompt:12345"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> SipService.requests.contains("ignore 12345")));
		assertEquals("CALL tel:12345", nextStarted());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/page"));
		assertEquals("http://127.0.0.1/page", page());
	}

	@Test
	public void repliesThatAreNotJsonOrComeAfterTheServicesLeaveCrashNothing() {
		String url = acc.cfg_url;
		// Every reply is now plain text, so the register query and the verify call must survive a
		// reply that is not JSON.
		acc.cfg_url = url + "/getbalance"; // every request now gets the plain-text "invalid account"
		click(R.id.btn_cancel_setting);
		acc.queryRegister();
		((DialerCallBar) home.findViewById(R.id.dialerCallBar)).doVerifyCall();
		long end = System.currentTimeMillis() + 2000;
		// Runs the looper for two seconds so that late replies arrive while the bad URL is still
		// in place.
		Host.waitFor(() -> System.currentTimeMillis() > end);
		acc.cfg_url = url;
		ServicesFragment services = (ServicesFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TextView alerts = (TextView) home.findViewById(R.id.btn_service_alerts);
		// The fragment is removed before onVisibilityChanged is called on it, so a reply arriving
		// after it has left must still reach the kept label and crash nothing.
		home.getSupportFragmentManager().beginTransaction().remove(services).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		alerts.setText("");
		services.onVisibilityChanged(true);
		assertTrue(Host.waitFor(() -> alerts.getText().toString().equals("Messages (1)")));
	}
}
