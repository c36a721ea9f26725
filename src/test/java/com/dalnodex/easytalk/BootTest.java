/*
 * Boots the host, sends BOOT_COMPLETED, and waits up to 15 s for StartService to be running and
 * for general to report a TCP connection. It then checks that no activity opened and that
 * notification 331079241 carries notice1 as its ticker text.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsTheServiceInTheBackground() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.boot();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Host.until(() -> Host.services.containsKey(StartService.class) && general.tcpConnected, 15000));
		// Starting after boot must not open any screen, so nothing may be on top.
		assertNull(Host.top());
		// the ongoing notification says the app runs
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals(app.getText(R.string.notice1), shadowOf(nm).getNotification(331079241).tickerText);
	}
}
