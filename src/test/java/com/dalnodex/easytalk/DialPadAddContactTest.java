/*
 * Adds a number from the dial pad's "add contact" and checks the insert intent sent to the address
 * book. The contact saved there afterwards is imported as a user row. A later change re-imports
 * the whole book in _id order, keeping Ann's row under her contact id 7.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 6: a number added from the dial pad's "add contact" is picked up once the address book saves it. */
@RunWith(RobolectricTestRunner.class)
public class DialPadAddContactTest {

	@Test
	public void addedContactPickedUp() throws Exception {
		AddressBook book = ContactsApp.boot();
		Peer ann = new Peer("33612345601").register("Ann");
		book.save(2, "Bob Ray", "06-12-34-56-02");
		ContactsApp.register("612345600");
		// Only Bob is stored at first, and he is not a user.
		ContactsApp.imported(1, 0);

		DialPadActivity dial = (DialPadActivity) DialPadActivity.dialActivity;
		dial.sip_uri_box.setText("06-12-34-56-01");
		Host.tap(dial.findViewById(R.id.dial_add_contact));
		// Host.other() returns the intent once the app has launched something outside itself.
		assertTrue(Host.until(() -> Host.other() != null, 5000));
		Intent insert = Host.other();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("06-12-34-56-01", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// the contacts app saves it: that contact alone is stored, a user
		book.save(7, "Ann Lee", "06-12-34-56-01");
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 2, 10000));
		// The new row carries contact id 7 and is marked with Ann's server id.
		assertEquals("7 Ann Lee 0612345601 1 " + ann.id + " 0 0", ContactsApp.friends().get(1));

		// a later change re-imports the book, with Ann's number under the same row
		book.save(8, "Zed Ash", "06-12-34-56-08");
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 3, 20000));
		// Extra time lets the re-import finish before its rows are compared exactly.
		Host.run(1000);
		assertEquals(Arrays.asList("2 Bob Ray 0612345602 0 null 0 0", "7 Ann Lee 0612345601 1 " + ann.id + " 0 0",
				"8 Zed Ash 0612345608 0 null 0 0"), ContactsApp.friends());
	}
}
