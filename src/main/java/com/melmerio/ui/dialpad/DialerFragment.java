/*
 * Runs the dialer tab: a number field, a balance label and a call bar that calls back into this
 * fragment. Calls go through the account's SIP service, the hotline action starts a phone call,
 * and the delete actions edit the digits in place. InvApp reaches the balance label through
 * getBalTextView to update it.
 */
package com.melmerio.ui.dialpad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.calrozo.app.InvApp;
import com.melmerio.R;
import com.melmerio.api.ISipService;
import com.melmerio.widgets.DialerCallBar;

public class DialerFragment extends SherlockFragment implements DialerCallBar.OnDialActionListener {
	protected static final String THIS_FILE = "DialerFragment";
	private InvApp app;
	private EditText digits;
	private TextView balance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both view fields are set only here, so setDialNum, getDialNum and getBalTextView work
		// only once the view exists; before that getBalTextView returns null.
		app = (InvApp) getActivity().getApplicationContext();
		View v = inflater.inflate(R.layout.dialer, container, false);
		digits = v.findViewById(R.id.digits);
		balance = v.findViewById(R.id.txt_balance);
		// Shows the balance already stored on the account, since InvApp.showBal keeps it there
		// even when no view exists.
		balance.setText(app.getAcc().balance);
		((DialerCallBar) v.findViewById(R.id.dialerCallBar)).setOnDialActionListener(this);
		return v;
	}

	public TextView getBalTextView() {
		return balance;
	}

	public void setDialNum(String num) {
		digits.setText(num);
	}

	@Override
	public String getDialNum() {
		return digits.getText().toString();
	}

	@Override
	public void placeCall() {
		sipCall(getDialNum(), false);
	}

	@Override
	public void placeVideoCall() {
		sipCall(getDialNum(), true);
	}

	private void sipCall(String num, boolean video) {
		ISipService service = app.getAcc().getSipService();
		// If no SIP service is bound yet, the call is dropped without any message.
		if (service == null) {
			return;
		}
		try {
			service.makeCall(num, video);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "Service can't place the call", e);
		}
	}

	@Override
	public void dialCrm() {
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + app.getAcc().num_hotline)));
	}

	@Override
	public void deleteChar() {
		int len = digits.length();
		if (len > 0) {
			// Example: for "123" the length is 3, so deleting the range 2 to 3 removes the "3".
			digits.getText().delete(len - 1, len);
		}
	}

	@Override
	public void deleteAll() {
		digits.getText().clear();
	}
}
