/*
 * Covers the import of the address book into the friends table. On first start after registration,
 * Ann's number and e-mail are marked as users with her server id. A reload from Settings marks Bob
 * once he has joined. A contact saved afterwards is picked up as a new non-user row.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 1: the address book imported into the friends table, its users marked by the contacts check. */
@RunWith(RobolectricTestRunner.class)
public class ContactsImportTest {

	@Test
	public void importOnFirstStartReloadAndChange() throws Exception {
		AddressBook book = ContactsApp.boot();
		Peer ann = new Peer("33612345601").register("Ann");
		// Gives Ann's stub account this e-mail, so the server's check can mark her address row as
		// a user.
		stubserver.Accounts.get(ann.id).email = "ann@mail.example";
		book.save(1, "Ann Lee", "06-12-34-56-01");
		book.save(1, "Ann Lee", "ann@mail.example");
		book.save(2, "Bob Ray", "06-12-34-56-02");
		ContactsApp.register("612345600");

		// first start: imported once registered, numbers and e-mails checked with the server
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 3 && ContactsApp.friends().get(2).contains(" 1 "), 20000));
		// Extra time lets late updates land before the exact comparison.
		Host.run(1000);
		// Rows are in _id order: Ann's e-mail row is stored after Bob's number.
		assertEquals(Arrays.asList("1 Ann Lee 0612345601 1 " + ann.id + " 0 0", "2 Bob Ray 0612345602 0 null 0 0",
				"1 Ann Lee ann@mail.example 1 " + ann.id + " 0 0"), ContactsApp.friends());

		// Bob joins; Settings' reload checks the book again
		Peer bob = new Peer("33612345602").register("Bob");
		ContactsApp.tap(R.id.rb_settings);
		Settings settings = (Settings) Settings.settingsActivity;
		ContactsApp.click(settings.findViewById(R.id.setting_sound));
		ContactsApp.click(Settings.sound_view.findViewById(R.id.account_contacts));
		// The reload choice sits in a popup opened from the account screen of Settings.
		ContactsApp.click(ContactsApp.popup().findViewById(R.id.reload_contacts));
		assertTrue(Host.until(() -> ContactsApp.friends().get(1).equals("2 Bob Ray 0612345602 1 " + bob.id + " 0 0"), 20000));

		// a contact saved in the address book is picked up
		book.save(3, "Cleo Moss", "06-12-34-56-03");
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 4, 20000));
		assertEquals("3 Cleo Moss 0612345603 0 null 0 0", ContactsApp.friends().get(3));
	}
}
