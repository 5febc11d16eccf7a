/*
 * Keeps the process-wide account and the current dialer for the rest of the app. onCreate records
 * the single instance for shareInstance, builds the GmAccount, and lets a cfg_url system property
 * replace both config URLs. HomeActivity registers the dialer through setDialer, and showBal
 * writes balances into that dialer's text view.
 */
package com.calrozo.app;

import android.app.Application;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.account.GmAccount;
import com.melmerio.ui.dialpad.DialerFragment;

public class InvApp extends Application {
	/**
	 * Set in onCreate, so shareInstance returns null until the Application has been created.
	 */
	private static InvApp instance;
	private GmAccount acc;
	private DialerFragment dialer;

	public static InvApp shareInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		acc = new GmAccount(this);
		// -Dcfg_url points the account at another config server.
		String url = System.getProperty("cfg_url");
		if (url != null) {
			acc.cfg_url = url;
			acc.cfg_url2 = url;
		}
	}

	public GmAccount getAcc() {
		return acc;
	}

	public DialerFragment getDialer() {
		return dialer;
	}

	public void setDialer(DialerFragment dialer) {
		this.dialer = dialer;
	}

	/** Shows the balance on the given text, or on the dialer's when null. */
	public void showBal(String bal, TextView tv) {
		// The balance is stored on the account even when no view is updated, so a DialerFragment
		// created later can show it from acc.balance.
		acc.balance = bal;
		if (tv == null) {
			tv = dialer.getBalTextView();
		}
		if (tv != null) {
			tv.setText(bal);
		}
	}

	public void showAlert(int resId) {
		showAlert(getString(resId));
	}

	public void showAlert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
