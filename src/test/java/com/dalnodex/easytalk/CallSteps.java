/*
 * Helpers the call tests share: moving the app through sign-up, reaching the dial pad, pressing
 * its keys with real touch events, and imitating the call library's callbacks by invoking its
 * private static methods through reflection. Registration is read from the SIP_PREFERENCE_NAME
 * preferences, where regid is -1 or absent until registration succeeds. The UI helpers run the
 * host's looper afterwards, so the app's handlers have processed each step before the next
 * assertion.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;

/** Steps the call tests share: registering through RegActivity's screens, touching keys, the call stack's events. */
public class CallSteps {

	/** Start → RegActivity: number, "done", the code the server issued, "enter" → Luncher with SIP registered . */
	public static void registerAndLogIn(String phone) throws Exception {
		Host.boot();
		Host.launch(null, 1500);
		SignedIn.signUp(phone);
		// Waits up to 20 s for a positive regid, which marks a completed SIP registration.
		assertTrue(Host.until(() -> regid() > 0, 20000));
	}

	public static int regid() {
		// Falls back to -1 when no regid is stored, the same value the app writes when it is
		// unregistered.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SIP_PREFERENCE_NAME", 0).getInt("regid", -1);
	}

	/** A good regid left unchanged for 5 s: past the 3 s re-register timer and the stack's answer. */
	public static void registrationSettled() throws Exception {
		// One-element arrays let the lambda update them. Any change of regid restarts the 5 s
		// window, and the whole wait fails after 30 s.
		long[] since = { System.currentTimeMillis() };
		int[] seen = { regid() };
		assertTrue(Host.until(() -> {
			if (regid() != seen[0]) {
				seen[0] = regid();
				since[0] = System.currentTimeMillis();
			}
			// For example, if regid changes from 5 to 7 at 2 s, the window restarts then, and the
			// check passes only from 7 s, provided 7 stays positive and unchanged.
			return seen[0] > 0 && System.currentTimeMillis() - since[0] >= 5000;
		}, 30000));
	}

	public static DialPadActivity calls() {
		Luncher.tabHost.setCurrentTabByTag("Calls");
		Host.run(100);
		// Reads the static dialActivity that the Calls tab sets up, after the tab switch has run.
		return (DialPadActivity) DialPadActivity.dialActivity;
	}

	/** A finger on the view and off again after ms. */
	public static void touch(View v, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// the main looper's clock moves by exactly the time held
		if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		long u = SystemClock.uptimeMillis();
		// The up event keeps the down time t, so the view sees a single gesture held for ms; with
		// 0 it is a plain tap at 5,5 inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.run(50);
	}

	public static void touch(android.app.Activity a, int id) {
		touch(a.findViewById(id), 0);
	}

	/** Types digits on the dial pad keys. */
	public static void dial(android.app.Activity a, String digits) {
		for (char c : digits.toCharArray())
			touch(a, key(a, c));
	}

	/** The id of the dial pad key for a digit, '*' or '#'. */
	public static int key(android.app.Activity a, char c) {
		// Digits resolve by resource name, for example '7' to dial_num_7; a character with no such
		// key gets 0 from getIdentifier.
		return c == '*' ? R.id.dial_num_star : c == '#' ? R.id.dial_num_pound
				: a.getResources().getIdentifier("dial_num_" + c, "id", a.getPackageName());
	}

	/** What the call stack delivers: a call from the caller's account id (the SIP user) ringing in. */
	public static void ringIn(String display, String caller, int callNo) throws Exception {
		Method m = com.rallanex.asip.general.general.class.getDeclaredMethod("onIncomingCall", String.class, String.class, int.class, int.class);
		m.setAccessible(true);
		// The caller string is also parsed as the fourth argument, so it must be all digits.
		m.invoke(null, display, caller, callNo, Integer.parseInt(caller));
	}

	/** The caller gives up before the call is answered: the stack reports the call's end. */
	public static void callerHangsUp(int callNo) throws Exception {
		Method m = com.rallanex.asip.general.general.class.getDeclaredMethod("onHangupCall", int.class, int.class);
		m.setAccessible(true);
		// 487 is the SIP status for a request terminated before it was answered.
		m.invoke(null, callNo, 487);
	}

	/** The far end hangs up: the stack drops its call and reports it. */
	public static void farEndHangsUp() throws Exception {
		Method m = com.rallanex.asip.general.general.class.getDeclaredMethod("hangupcall");
		m.setAccessible(true);
		m.invoke(null);
	}

	public static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
