/*
 * Walks the sample-rate spinner on the sound page through a fixed entry, Default, and the Other
 * entry that opens a dialog for a typed rate. Each step checks general.samplerate, plus the
 * SAMPLERATE position and the OTHERSAMPLERATE text in SP_SR_SETTING. The helpers select, other and
 * input wrap the spinner and the dialog. select runs the scheduler for 300 ms so the selection
 * listener has acted before the asserts.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.EditText;
import android.widget.Spinner;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: choosing the audio sample rate, or entering another in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class SampleRateTest {

	@Test
	public void rateIsChosenOrEntered() throws Exception {
		SignedIn.register("5550100004");
		final Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		SharedPreferences sp = s.getSharedPreferences(Settings.SP_SR_SETTING, Context.MODE_PRIVATE);
		// Taken from Robolectric's AudioTrack, so the Default check compares against whatever rate
		// the emulated device reports.
		int device = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);

		select(s, 5);
		// Position 5 sets the rate to 8000 and stores the position itself, not the rate.
		assertEquals(8000, general.samplerate);
		assertEquals(5, sp.getInt("SAMPLERATE", -1));
		// "Default" is the device's rate again, not the one chosen last
		select(s, 0);
		assertEquals(device, general.samplerate);

		// "Other..." asks for a rate
		AlertDialog d = other(s);
		// The field opens showing 0000 while no rate has been entered.
		assertEquals("0000", input(d).getText().toString());
		input(d).setText("12000");
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(300);
		assertEquals(12000, general.samplerate);
		// A typed rate is stored as position 6 plus the text 12000, and the spinner then shows the
		// typed value as its selected item.
		assertEquals(6, sp.getInt("SAMPLERATE", -1));
		assertEquals("12000", sp.getString("OTHERSAMPLERATE", null));
		assertEquals("12000", spinner(s).getSelectedItem());

		// No leaves the entry unused and returns to the rate in force
		d = other(s);
		input(d).setText("9");
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run(300);
		// After No the spinner returns to 6, the entered rate, instead of staying on Other at 7.
		assertEquals(6, spinner(s).getSelectedItemPosition());
		assertEquals(12000, general.samplerate);
		assertEquals("12000", sp.getString("OTHERSAMPLERATE", null));

		// the page opens again on the entered rate
		SignedIn.titleBack();
		SignedIn.click(s, R.id.setting_sound);
		assertEquals("12000", spinner(s).getSelectedItem());
		assertEquals(12000, general.samplerate);

		// an empty entry is taken as No
		d = other(s);
		input(d).setText("");
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(300);
		// With the neutral button used as OK and an empty field, position 6 and 12000 both remain,
		// and nothing empty is stored.
		assertEquals(6, spinner(s).getSelectedItemPosition());
		assertEquals(12000, general.samplerate);
		assertEquals("12000", sp.getString("OTHERSAMPLERATE", null));
	}

	static Spinner spinner(Settings s) {
		return (Spinner) s.findViewById(R.id.sample_rate_spinner);
	}

	static void select(Settings s, int position) {
		spinner(s).setSelection(position);
		Host.run(300);
	}

	/**
	 * Position 7 is Other; selecting it opens the dialog, and SignedIn.dialog returns the latest
	 * AlertDialog, which must be showing.
	 */
	static AlertDialog other(Settings s) {
		select(s, 7);
		AlertDialog d = SignedIn.dialog();
		assertTrue(d.isShowing());
		return d;
	}

	/**
	 * The field is in the dialog's own view, so it is looked up through the dialog, not the page.
	 */
	static EditText input(AlertDialog d) {
		return (EditText) d.findViewById(R.id.sample_rate_edit);
	}
}
