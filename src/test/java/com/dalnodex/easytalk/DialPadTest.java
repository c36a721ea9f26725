/*
 * Exercises the Calls tab's dial pad after registering and logging in with a UK number. It checks
 * key entry with click sounds, backspace, "+" from a long press on 0, and the add-contact intent
 * for a number or an e-mail, with a dialog for an empty box. It also checks that a refused entry
 * raises a toast and that pressing call on an empty box brings that entry back. Each step runs the
 * main looper through CallSteps, so checks see settled state.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the dial pad of the Calls tab. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

	@Test
	public void keysPlusBackspaceRecallAndAddContact() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		DialPadActivity d = CallSteps.calls();

		// keys with their sounds, backspace
		CallSteps.dial(d, "12#");
		assertEquals("12#", d.sip_uri_box.getText().toString());
		// Each key plays its own sound: digits play click2 and # plays clickpound.
		assertTrue(shadowOf(DialPadActivity.snd).wasResourcePlayed(R.raw.click2));
		assertTrue(shadowOf(DialPadActivity.snd).wasResourcePlayed(R.raw.clickpound));
		// Three presses remove the three characters one by one.
		for (int i = 0; i < 3; i++) CallSteps.touch(d, R.id.backspace);
		assertEquals("", d.sip_uri_box.getText().toString());

		// "+" by a long press of 0 in an empty box, a plain 0 otherwise
		CallSteps.touch(d.findViewById(R.id.dial_num_0), 1100);
		CallSteps.dial(d, "44");
		// A long press on 0 gives "+" only in an empty box, so "+" then "44" then a plain "0"
		// gives "+440".
		CallSteps.touch(d.findViewById(R.id.dial_num_0), 1100);
		assertEquals("+440", d.sip_uri_box.getText().toString());

		// add contact: the address book's insert screen with the number, or the e-mail
		CallSteps.touch(d, R.id.dial_add_contact);
		// Host.others lists intents launched outside the app; the first one is the number's insert
		// screen.
		assertTrue(Host.until(() -> Host.others.size() == 1, 3000));
		Intent insert = Host.others.get(0).intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("+440", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		d.sip_uri_box.setText("bob@example.com");
		CallSteps.touch(d, R.id.dial_add_contact);
		assertTrue(Host.until(() -> Host.others.size() == 2, 3000));
		// A box holding an address fills the EMAIL extra instead of PHONE.
		assertEquals("bob@example.com", Host.others.get(1).intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// an empty box gives the app's dialog
		d.sip_uri_box.setText("");
		CallSteps.touch(d, R.id.dial_add_contact);
		Host.run(100);
		assertEquals(d.getString(R.string.Attention_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Dismissed so the dialog does not cover the next steps.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// the call key with an entry not allowed is refused, and an empty box recalls it
		CallSteps.dial(d, "12*3");
		CallSteps.touch(d, R.id.dial_num_call);
		// "12*3" is refused, with the Notification_12 toast.
		assertTrue(Host.until(() -> d.getString(R.string.Notification_12).equals(ShadowToast.getTextOfLatestToast()), 3000));
		d.sip_uri_box.setText("");
		CallSteps.touch(d, R.id.dial_num_call);
		// Call on an empty box restores the refused "12*3".
		assertEquals("12*3", d.sip_uri_box.getText().toString());
	}
}
