/*
 * Builds the home screen as three action-bar tabs and ties it to the app's account. onCreate
 * creates the dialer fragment and hands it to InvApp so balance updates can reach it, then adds
 * the tabs. It also listens for START_DIALER_ACTION broadcasts, which switch to the dialer with a
 * number, and finally starts the account.
 */
package com.melmerio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.calrozo.account.GmAccount;
import com.calrozo.app.InvApp;
import com.melmerio.R;
import com.melmerio.ui.dialpad.DialerFragment;
import com.melmerio.ui.services.ContactsFragment;
import com.melmerio.ui.services.ServicesFragment;

/** Home: the Dialer, Contacts and Services tabs. */
public class HomeActivity extends SherlockFragmentActivity {
	private DialerFragment dialer;

	private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 0 is the Dialer tab, the first one added in onCreate.
			getSupportActionBar().setSelectedNavigationItem(0);
			dialer.setDialNum(intent.getStringExtra("num"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InvApp app = (InvApp) getApplication();
		dialer = new DialerFragment();
		// Set before istartup runs below, so anything the account does through InvApp already
		// finds this dialer.
		app.setDialer(dialer);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, R.string.txt_tab_dialer, dialer);
		addTab(bar, R.string.txt_tab_contacts, new ContactsFragment());
		addTab(bar, R.string.txt_tab_services, new ServicesFragment());
		IntentFilter filter = new IntentFilter(GmAccount.START_DIALER_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a runtime receiver can be marked not exported, so only broadcasts
			// from this app reach it.
			registerReceiver(dialerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dialerReceiver, filter);
		}
		app.getAcc().istartup(true);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the receiver refers to this activity and its
		// dialer.
		unregisterReceiver(dialerReceiver);
		super.onDestroy();
	}

	private void addTab(ActionBar bar, int title, final Fragment fragment) {
		bar.addTab(bar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Each fragment is added to the content area the first time its tab is selected
				// and is only shown or hidden after that, so its view and state survive tab
				// switches.
				if (fragment.isAdded()) {
					ft.show(fragment);
				} else {
					ft.add(android.R.id.content, fragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.hide(fragment);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}
}
