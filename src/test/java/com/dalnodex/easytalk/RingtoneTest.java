/*
 * Records every MediaPlayer the app creates, using Robolectric's create listener, then signs in,
 * opens the sound page and picks the fourth ringtone. It checks that the choice is stored and that
 * only the matching raw sound was previewed. The preview must play on the speaker and end by
 * itself. An incoming call must then ring with the same sound. The listener is set before register
 * so that players made while the page is built are captured too.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Job: choosing the ringtone on the sound page, with its preview. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	@Test
	public void chosenRingtonePlaysAsPreviewAndRingsForCalls() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		SignedIn.register("5550100003");
		Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		Spinner ringtone = (Spinner) s.findViewById(R.id.ringtone_spinner);
		// A fresh install starts on the first entry.
		assertEquals(0, ringtone.getSelectedItemPosition());
		// building the page plays nothing
		assertEquals("[]", sounds(players).toString());

		ringtone.setSelection(3);
		Host.run(300);
		// The stored value is the spinner position, 3, not a resource id.
		assertEquals(3, s.getSharedPreferences(Settings.SP_SOUND_SETTING, Context.MODE_PRIVATE).getInt(Luncher.RINGTONE, -1));
		// (Robolectric's Spinner reports a new selection twice, so the preview may start twice)
		assertTrue(players.size() > 0);
		// Every player made so far, whether one or two, must use ringin3, so no other sound plays
		// alongside the preview.
		for (int id : sounds(players)) assertEquals(R.raw.ringin3, id);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(((AudioManager) s.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		// the preview ends by itself
		Host.run(1500);
		// END is the MediaPlayer state after release, so the preview player was freed, not merely
		// stopped.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// an incoming call rings with it
		SignedIn.incomingCall("Ann", "5550200003", 8);
		assertEquals(R.raw.ringin3, shadowOf(IncomingCallActivity.mMediaPlayer).getSourceResId());
		assertTrue(IncomingCallActivity.mMediaPlayer.isPlaying());
	}

	/** The sound resources of the players made so far. */
	static List<Integer> sounds(List<ShadowMediaPlayer> players) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
		return ids;
	}
}
