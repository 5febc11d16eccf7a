package com.melmerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.ContactsContract;

import cfgserver.ConfigServer;
import com.melmerio.service.SipService;
import com.melmerio.stubs.ContactsStandIn;
import com.melmerio.ui.HomeActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part under Robolectric: the config server, the stand-ins, the home. */
public final class Host {
	/**
	 * Shared by all tests; started once per JVM.
	 */
	public static ConfigServer server;

	/** Starts the config server replacement once and points the app at it; call before the app exists. */
	public static void startServer() throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, read back through port().
			server = ConfigServer.start(0, "stubs/cfgserver/operator.properties");
		}
		// Set on every call, since InvApp.onCreate reads it once per application.
		System.setProperty("cfg_url", "http://127.0.0.1:" + server.port() + "/index.php/apple");
	}

	/** Registers the SIP engine and contacts stand-ins, then builds the home. */
	public static HomeActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so each test sees only its own SIP requests.
		SipService.requests.clear();
		// Binding to SipService hands back this binder directly, with no real service start.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				new SipService().onBind(null));
		// ContactsStandIn answers for the ContactsContract authority.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs the queued main-thread tasks, where replies from background threads land,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}
}
