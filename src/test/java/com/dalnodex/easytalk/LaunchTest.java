/*
 * Starts a fresh install whose stub web server hands out a two-line server list, then waits up to
 * ten seconds for the registration screen with its done button visible. It then checks what the
 * background service does at start-up. The first line of the list must become ET_SERVER1 and the
 * TCP link must be up. A 40-character device id must be generated and kept in system settings
 * under ET_UDID, and a notification must be posted.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher, as the README's start command opens it, on a new install. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void newInstallOpensRegistration() throws Exception {
		// The list is newline-separated, and the wait below expects its first line to be taken,
		// not the other host.
		stubserver.WebServer.serverList = "msg2.server.example\nmsg1.server.example";
		Host.boot();
		Host.launch(null, 100);
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity, 10000));
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.register_done).getVisibility());

		// the service's start-up: server list, device id, connection, notification
		assertTrue(Host.until(() -> "msg2.server.example".equals(Consts.Https.ET_SERVER1) && general.tcpConnected, 5000));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(40, StartService.UDID.length());
		// The id held in memory must match the one persisted in system settings.
		assertEquals(StartService.UDID, android.provider.Settings.System.getString(app.getContentResolver(), "ET_UDID"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(331079241));
	}
}
