/*
 * Simulates a push that announces an incoming call while the app is paused, and follows it through
 * the posted notification, the window its tap opens, and the Answer button. The static helpers are
 * shared with PushRulesTest. push sends the platform's RECEIVE broadcast and waits out the
 * C2DMReceiver service. posted polls the shadow NotificationManager for an id. tap launches the
 * notification's saved intent, and press sends a down-up touch pair. tap needs the notification
 * that posted returns, so they run in that order.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushCallTest {

	/** What the push service delivers: the RECEIVE broadcast with the server's JSON under "msg"; runs until the receiver service is done. */
	static void push(String json) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, as C2DM push broadcasts are addressed per
		// package.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("msg", json));
		// First waits up to 1 s for the service to appear, then up to 5 s for it to be gone, so
		// callers see its finished work; if it never starts, the second wait ends at once.
		Host.until(() -> Host.services.containsKey(C2DMReceiver.class), 1000);
		Host.until(() -> !Host.services.containsKey(C2DMReceiver.class), 5000);
	}

	/** The notification posted under id, once the receiver service has run. */
	static Notification posted(final int id) throws Exception {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
		// Up to 5 s; on timeout the getter below returns null, which callers assert on.
		Host.until(() -> shadowOf(nm).getNotification(id) != null, 5000);
		return shadowOf(nm).getNotification(id);
	}

	/** The user taps the notification: the platform starts its activity. */
	static C2DMShowWindow tap(Notification n) {
		// Starts the Intent saved in the PendingIntent directly and gives the window 300 ms to lay
		// out.
		Host.launch(shadowOf(n.contentIntent).getSavedIntent(), 300);
		return Host.find(C2DMShowWindow.class);
	}

	static void press(View v) {
		// A 50 ms tap at point (1,1), delivered as raw touch events rather than performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void callPushWindowAcceptOpensMainScreen() throws Exception {
		Host.boot();
		Host.launch(null, 100);
		SignedIn.signUp("5552345");
		Luncher home = Host.find(Luncher.class);
		Host.pause(home); // the user leaves the app
		// call("r2") builds a call push whose body "Ann: calling you" the window must show.
		push(PushRulesTest.call("r2"));
		Notification n = posted(C2DMReceiver._NOTIFICATION_CALL_ID);
		assertNotNull(n);
		C2DMShowWindow w = tap(n);
		assertEquals("Ann: calling you", ((TextView) w.findViewById(R.id.notification_msg)).getText().toString());
		assertEquals("Answer", ((Button) w.findViewById(R.id.accept_btn)).getText().toString());
		assertEquals("Decline", ((Button) w.findViewById(R.id.reject_btn)).getText().toString());
		press(w.findViewById(R.id.accept_btn));
		Application app = RuntimeEnvironment.getApplication();
		// Answer both starts StartService and asks for Luncher; peek leaves each queued.
		assertEquals(StartService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		assertEquals(Luncher.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		// 1.5 s for the window to finish and Luncher to come to the top.
		Host.run(1500);
		assertTrue(w.isFinishing());
		assertTrue(Host.top() instanceof Luncher);
	}
}
