/*
 * Drives the exit control on the Settings page while an answered call is connected, checking both
 * answers of the confirmation dialog. The SignedIn and Host helpers register, ring in and answer
 * the call, and run the main looper between steps. That running lets the app hang up, clear its
 * notification and stop its services before the assertions read the results.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job: exiting from Settings; under Robolectric the process kill is only recorded. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void exitHangsUpStopsTheServicesAndEndsTheProcess() throws Exception {
		SignedIn.register("5550100011");
		// a call in progress, answered on the incoming-call screen
		SignedIn.incomingCall("Ann", "5550200011", 9);
		SignedIn.tap(Host.top().findViewById(R.id.answer_incoming_call));
		// Both conditions are awaited because answering reaches Luncher asynchronously; opening
		// Settings earlier would leave exit no call to hang up.
		assertTrue(Host.until(() -> general.isInCall() && Host.top() instanceof Luncher, 5000));
		Settings s = SignedIn.settings();

		// No keeps the app and the call
		SignedIn.click(s, R.id.btn_exit);
		AlertDialog d = SignedIn.dialog();
		assertEquals(s.getString(R.string.Leave_confirm), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the looper so anything the negative button posts has happened before the call is
		// checked again.
		Host.run(300);
		assertTrue(general.isInCall());

		SignedIn.click(s, R.id.btn_exit);
		SignedIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The run lets Host.follow see the stopped services and destroy them; otherwise they would
		// still sit in Host.services.
		Host.run(500);
		assertFalse(general.isInCall());
		NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertNull(Host.services.get(StartService.class));
		assertNull(Host.services.get(EasytalkService.class));
		// ShadowProcess only records the pid given to killProcess, so the test JVM keeps running
		// and can assert it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
