/*
 * Boots a fresh install and waits until the registration screen is on top and StartService is
 * running with a notification posted. It then sends a BACK key-down to that screen. Afterwards the
 * screen must be finishing and every notification cleared. StartService and then EasytalkService
 * must be stopped, in that order, and the process killed.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job 7: BACK on the registration screen of an unregistered app stops the app. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

	@Test
	public void backLeavesRegistration() throws Exception {
		Host.boot();
		Host.launch(null, 100);
		// Both conditions must hold before BACK: the checks below count on the service having
		// started and posted its notification.
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity && Host.services.containsKey(StartService.class), 10000));
		Activity reg = Host.top();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).size() > 0);

		reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reg.isFinishing());
		assertEquals(0, shadowOf(nm).size());
		// getNextStoppedService hands back stopped services in the order they stopped, so these
		// two lines also check that StartService stops before EasytalkService.
		assertEquals(StartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(EasytalkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
