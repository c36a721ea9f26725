/*
 * Flips the sound page's three switches from their defaults of ringing on, message sound on and
 * vibration off. It checks the labels, the 0/1 values stored in SP_SOUND_SETTING, and their
 * effect. Luncher.newMsgRing is called before and after the flip to see whether the message sound
 * is created. The page is then rebuilt to check that the checkboxes reload, and an incoming call
 * is injected through SignedIn to check it vibrates without a media player.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Job: the sound page's ringing, message-sound and vibration switches, stored and honoured. */
@RunWith(RobolectricTestRunner.class)
public class SoundSwitchesTest {

	@Test
	public void switchesAreStoredAndHonouredByCallsAndMessages() throws Exception {
		final List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				played.add(shadow);
			}
		});
		SignedIn.register("5550100002");
		Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		CheckBox ringing = (CheckBox) s.findViewById(R.id.ringing_checkbox);
		CheckBox messages = (CheckBox) s.findViewById(R.id.messages_checkbox);
		CheckBox vibration = (CheckBox) s.findViewById(R.id.vibration_checkbox);
		// These are the defaults on a fresh install.
		assertTrue(ringing.isChecked() && messages.isChecked() && !vibration.isChecked());

		// a message rings while the message sound is on
		Luncher.newMsgRing();
		assertTrue(RingtoneTest.sounds(played).contains(R.raw.msg_incoming_ring));

		SignedIn.click(s, R.id.ringing_checkbox);
		SignedIn.click(s, R.id.messages_checkbox);
		SignedIn.click(s, R.id.vibration_checkbox);
		// The checkbox text shows the current state, so ringing now reads OFF.
		assertEquals(s.getString(R.string.OFF), ringing.getText().toString());
		assertEquals(s.getString(R.string.ON), vibration.getText().toString());
		SharedPreferences sp = s.getSharedPreferences(Settings.SP_SOUND_SETTING, Context.MODE_PRIVATE);
		// Stored as ints, 0 for off and 1 for on.
		assertEquals(0, sp.getInt(Luncher.RINGING_MODE, -1));
		assertEquals(0, sp.getInt(Luncher.MESSAGES_MODE, -1));
		assertEquals(1, sp.getInt(Luncher.VIBRATION_MODE, -1));

		// and now it stays silent
		played.clear();
		Luncher.newMsgRing();
		assertFalse(RingtoneTest.sounds(played).contains(R.raw.msg_incoming_ring));

		// the page shows the stored switches when it is built again
		SignedIn.titleBack();
		SignedIn.click(s, R.id.setting_sound);
		// Looked up again, because rebuilding the page may replace the views held above.
		assertFalse(((CheckBox) s.findViewById(R.id.ringing_checkbox)).isChecked());
		assertTrue(((CheckBox) s.findViewById(R.id.vibration_checkbox)).isChecked());

		// an incoming call vibrates without ringing
		SignedIn.incomingCall("Ann", "5550200002", 7);
		// With ringing off no player is created for the call, so the static field stays null.
		assertNull(IncomingCallActivity.mMediaPlayer);
		// The vibrator is taken from the call screen, which incomingCall has already waited to be
		// on top.
		Vibrator v = (Vibrator) Host.top().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(v).isVibrating());
	}
}
