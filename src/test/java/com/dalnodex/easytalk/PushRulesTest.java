/*
 * Covers pushes handled while no app screen runs. Text pushes pile into one message notification,
 * a call push's named sound picks the ring, and some pushes post nothing. The text and call
 * builders produce the server's JSON with a chosen sound. PushCallTest's helpers deliver each push
 * and read the notification back. The message history lives in the "pushPre" preferences and
 * C2DMReceiver.number until the window shows it.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handled while the app is not running: message history, sounds, pushes that post nothing. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	/**
	 * A text push: "t" is 3 and "m" carries the message id; only the body, sound and id vary.
	 */
	static String text(String body, String sound, int msgid) {
		return "{\"aps\":{\"sound\":\"" + sound + "\",\"alert\":{\"body\":\"" + body + "\"}},\"s\":1700000000,\"r\":\"100009\",\"t\":3,\"m\":" + msgid + "}";
	}

	@Test
	public void textPushesPileUpUntilTheWindowShowsThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushCallTest.push(text("Ann: hi", "l1", 5));
		PushCallTest.push(text("Ann: yo", "l1", 6));
		// Both texts share one notification id, and its number counts them: 2.
		Notification n = PushCallTest.posted(C2DMReceiver._NOTIFICATION_MSG_ID);
		assertEquals(2, n.number);
		// Each body is appended with a trailing newline to the stored history.
		assertEquals("Ann: hi\nAnn: yo\n", app.getSharedPreferences("pushPre", 0).getString("pushMsg", null));
		C2DMShowWindow w = PushCallTest.tap(n);
		// The window shows the history without its final newline.
		assertEquals("Ann: hi\nAnn: yo", ((TextView) w.findViewById(R.id.notification_msg)).getText().toString());
		assertEquals("View", ((Button) w.findViewById(R.id.accept_btn)).getText().toString());
		assertEquals("Ignore", ((Button) w.findViewById(R.id.reject_btn)).getText().toString());
		// shown: the history and the count start again
		assertNull(app.getSharedPreferences("pushPre", 0).getString("pushMsg", null));
		// The static count is reset together with the history.
		assertEquals(0, C2DMReceiver.number);
		PushCallTest.press(w.findViewById(R.id.reject_btn));
		Host.run(300);
		assertTrue(w.isFinishing());
		// Ignore finishes the window, leaves no screen on top and starts no service.
		assertNull(Host.top());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/**
	 * A call push: "t" is 0 with fixed values for the other fields; only the sound varies.
	 */
	static String call(String sound) {
		return "{\"aps\":{\"sound\":\"" + sound + "\",\"alert\":{\"body\":\"Ann: calling you\"}},\"s\":1700000000,\"r\":\"100009\",\"t\":0,"
				+ "\"i\":3232235777,\"p\":5060,\"ei\":3232235778,\"ep\":50000,\"c\":0,\"u\":\"abc\",\"a\":77}";
	}

	@Test
	public void pushSoundIsTheNamedRingOrTheDefault() throws Exception {
		PushCallTest.push(call("r2"));
		Notification n = PushCallTest.posted(C2DMReceiver._NOTIFICATION_CALL_ID);
		// "r2" selects the raw ringin2 resource, so the sound URI ends with its resource id.
		assertTrue(n.sound.toString().endsWith("/" + R.raw.ringin2));
		PushCallTest.push(call("l9"));
		n = PushCallTest.posted(C2DMReceiver._NOTIFICATION_CALL_ID);
		// An unknown name such as "l9" leaves sound null and sets the DEFAULT_SOUND flag instead.
		assertNull(n.sound);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void hangUpOrBrokenPushPostsNothing() throws Exception {
		// A push with "t" 2, whose body reads "bye", must post nothing.
		PushCallTest.push("{\"aps\":{\"sound\":\"r1\",\"alert\":{\"body\":\"Ann: bye\"}},\"s\":1700000000,\"r\":\"100009\",\"t\":2}");
		// Malformed JSON: the outer object is never closed.
		PushCallTest.push("{\"aps\":{\"sound\":\"r1\"}");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
		// Neither push left a notification.
		assertEquals(0, shadowOf(nm).size());
	}
}
