/*
 * Stand-in for the SIP engine, which this project does not hold: a bound service that records
 * what the app asks of it and places no call.
 */
package com.melmerio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melmerio.api.ISipService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SipService extends Service {
	/** What the app asked, e.g. "restart", "ignore 123", "call 123", "video 123". */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void askThreadedRestart() {
			requests.add("restart");
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) {
			requests.add("ignore " + number);
		}

		@Override
		public void makeCall(String callee, boolean video) {
			requests.add((video ? "video " : "call ") + callee);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
