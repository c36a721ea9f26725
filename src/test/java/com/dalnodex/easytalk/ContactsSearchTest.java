/*
 * Types queries into the title's search box and checks the filtered list and the no-result tip
 * after each one. Each new text is given 300 ms to filter before the list is read, and the tip
 * shows only when nothing matches.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: searching contacts by name from the title's search box. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSearchTest {

	@Test
	public void searchByNameAndNoResultTip() throws Exception {
		AddressBook book = ContactsApp.boot();
		book.save(1, "Ann Lee", "06-12-34-56-01");
		book.save(2, "Anna Bell", "06-12-34-56-02");
		book.save(3, "Bob Ray", "06-12-34-56-03");
		ContactsApp.register("612345600");
		// No peer is registered, so three rows are stored with no users.
		ContactsApp.imported(3, 0);

		Contacts contacts = ContactsApp.contacts();
		ContactsApp.tap(R.id.button_search_contacts);
		EditText box = (EditText) ContactsApp.luncher().findViewById(R.id.search_edit_content);
		View tip = contacts.findViewById(R.id.searchtips_tv);
		// The spaces are ignored and case is not matched: "an" finds Ann Lee and Anna Bell, but
		// not Bob Ray.
		box.setText(" an ");
		Host.run(300);
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		assertEquals("[A]Ann Lee, Anna Bell", ContactsApp.shown(list));
		assertEquals(View.GONE, tip.getVisibility());

		// No contact matches "Annie", so the list is empty and the tip appears.
		box.setText("Annie");
		Host.run(300);
		assertEquals("", ContactsApp.shown(list));
		assertEquals(View.VISIBLE, tip.getVisibility());

		box.setText("bo");
		Host.run(300);
		assertEquals("[B]Bob Ray", ContactsApp.shown(list));
		assertEquals(View.GONE, tip.getVisibility());
	}
}
