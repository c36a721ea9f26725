/*
 * Registers a user and a calling peer, rings in a series of numbered calls through CallSteps, and
 * checks what each way of ending a call leaves behind. It reads the ringing screen, the media
 * player and vibrator, the notification text and finally the missed list in Recents. The helpers
 * read Host's stack: ringing() waits for IncomingCallActivity to appear, closed() waits for it to
 * leave the stack, and notice() reads the app's notification by its id. The order of steps
 * matters: the mid-test Settings changes decide whether later calls ring or vibrate, and how each
 * call ends decides whether the next one rings.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 5: calls ringing in, answered, declined, rejected by the headset key, rung out, given up by the caller. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/** A call from Bob; a second apart, as the call log keeps one entry per caller and second. */
	static void ring(Peer bob, int callNo) throws Exception {
		Host.run(1000);
		CallSteps.ringIn("Bob", bob.id, callNo);
	}

	static IncomingCallActivity ringing() throws Exception {
		assertTrue(Host.until(() -> Host.find(IncomingCallActivity.class) != null, 3000));
		return Host.find(IncomingCallActivity.class);
	}

	/** The incoming-call screen is destroyed and what was under it, if anything, is back. */
	static void closed() throws Exception {
		assertTrue(Host.until(() -> {
			for (Host.Started s : Host.stack) if (s.controller.get() instanceof IncomingCallActivity) return false;
			// With nothing left on top (app in the background) the check passes; otherwise Luncher
			// must be on top and not in its stopped state.
			return Host.top() == null || Host.top() == Luncher.luncherActivity && !Luncher.ET_stoped;
		}, 3000));
	}

	static String notice() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(331079241);
		// Null when no notification with that id is posted.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static boolean connected() {
		DialPadActivity d = (DialPadActivity) DialPadActivity.dialActivity;
		// False until a dial pad exists with a call state view, and then only while that view
		// shows the Call_Connected text.
		return d != null && d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info));
	}

	@Test
	public void answerDeclineGiveUpRingOutHeadset() throws Exception {
		// Every sound source reports one second, so the ringtone player prepares and reports that
		// it is playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		CallSteps.registerAndLogIn("447700900001");
		Peer bob = new Peer("447700900002").register("Bob");
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		// rings (the default: ring, no vibration) with the caller's name; answered
		ring(bob, 1);
		IncomingCallActivity in = ringing();
		assertEquals("Bob  Calling . . .", CallSteps.text(in, R.id.incoming_call_phonenumber));
		assertTrue(shadowOf(IncomingCallActivity.mMediaPlayer).isReallyPlaying());
		assertFalse(shadowOf(vibrator).isVibrating());
		CallSteps.touch(in, R.id.answer_incoming_call);
		assertTrue(Host.until(() -> Host.find(IncomingCallActivity.class) == null && connected(), 5000));
		// the device's ringer mode is as it was
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) in.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		// a second call meanwhile is not taken, and its caller giving up leaves this one going
		CallSteps.ringIn("Bob", bob.id, 9);
		CallSteps.callerHangsUp(9);
		Host.run(200);
		// A call id still of 1 shows the second call did not replace the answered one.
		assertTrue(connected() && com.rallanex.asip.general.general.callid == 1);
		CallSteps.touch(DialPadActivity.dialActivity, R.id.endcall);

		// Settings: ringing off, vibration on
		Luncher.tabHost.setCurrentTabByTag("Settings");
		Host.run(200);
		Settings.settingsActivity.findViewById(R.id.setting_sound).performClick();
		((CheckBox) Settings.settingsActivity.findViewById(R.id.ringing_checkbox)).performClick();
		((CheckBox) Settings.settingsActivity.findViewById(R.id.vibration_checkbox)).performClick();

		// the app left to the background (Recents, BACK, "yes"); Luncher.NM is set only by
		// Luncher.onCreate, so in a process started at boot it is null, as here
		Luncher.tabHost.setCurrentTabByTag("Recents");
		Host.run(200);
		Recents.recentsActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> Host.top() == null && Host.stack.isEmpty(), 3000));
		Luncher.NM = null;

		// vibrates, no ring; declined: the screen closes and the ongoing notice is back
		ring(bob, 2);
		in = ringing();
		// With ringing off no player is created, so the static field stays null.
		assertNull(IncomingCallActivity.mMediaPlayer);
		assertTrue(shadowOf(vibrator).isVibrating());
		CallSteps.touch(in, R.id.decline_incoming_call);
		closed();
		assertFalse(shadowOf(vibrator).isVibrating());
		// After a decline, the ongoing notice's text is notice2 again.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notice2), notice());

		// the caller gives up, then one rings out: missed, and the missed-call notice stays
		ring(bob, 3);
		ringing();
		CallSteps.callerHangsUp(3);
		closed();
		// Set when the caller gives up while the screen is ringing.
		assertTrue(IncomingCallActivity.CALL_STOPPED);
		// One missed call after the caller gave up; the rung-out call below makes it two.
		assertEquals("You have 1 missed call(s)", notice());
		ring(bob, 4);
		// Sending the timer's message directly avoids waiting the full ring time.
		ringing().mhandler.sendEmptyMessage(1); // the 30 s ring timer fires
		closed();
		assertEquals("You have 2 missed call(s)", notice());

		// the rung-out call was rejected, so the next one rings; the headset key rejects it too
		ring(bob, 5);
		ringing().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		closed();

		// so the next one rings as well; answered with Luncher not running: the in-call screen
		ring(bob, 6);
		CallSteps.touch(ringing(), R.id.answer_incoming_call);
		assertTrue(Host.until(() -> connected(), 5000));

		// Recents, missed: declined, given up, rung out
		Luncher.tabHost.setCurrentTabByTag("Recents");
		Host.run(200);
		// The missed-calls filter belongs to Luncher's layout, not to the Recents page.
		Host.find(Luncher.class).findViewById(R.id.calls_missed).performClick();
		Host.run(200);
		ListView missed = (ListView) Recents.recentsActivity.findViewById(R.id.calls_history);
		// The first row shows the caller's missed calls as one entry, with their count in brackets
		// after the name.
		assertEquals("Bob (3)", ((TextView) missed.getChildAt(0).findViewById(R.id.call_row_number)).getText().toString());
	}
}
