/*
 * Checks the Contacts list across 25 contacts, two of them registered users. It checks the letter
 * headers and EasyTalk badges, the menu switch between all contacts and users only (including
 * which cursor is kept or closed), and jumps from the A-Z index. It also checks the floating
 * letter overlay, which appears on a jump or a drag and hides after a pause. letter scrolls the
 * index so a row exists to tap, and overlay finds the overlay window by its type.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the contact list, all or EasyTalk users only, with letter headers, the A-Z index and the overlay. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBrowseTest {

	/**
	 * Twenty-five names: two under A, and one under every other letter except L and Q.
	 */
	static final String[] NAMES = { "Amy Ng", "Ann Lee", "Bob Ray", "Cleo Moss", "Dan Wu", "Eve Hart", "Finn Roe", "Gus Bay",
			"Hal Fox", "Ivy Tan", "Jon Day", "Kim Cho", "Max Orr", "Nia Bell", "Olga Kay", "Pat Sim", "Rex Ode", "Sue Lim", "Tom Ash",
			"Uma Fay", "Val Roy", "Wes Kent", "Xia Lu", "Yan Po", "Zoe Kim" };

	@Test
	public void allOrUsersWithHeadersIndexAndOverlay() throws Exception {
		AddressBook book = ContactsApp.boot();
		new Peer("33612345601").register("Amy");
		new Peer("33612345613").register("Max");
		// Contact i+1 gets number 06-12-34-56-(i+1), so Amy is 01 and Max, the 13th, is 13,
		// matching the two peers.
		for (int i = 0; i < NAMES.length; i++) book.save(i + 1, NAMES[i], String.format("06-12-34-56-%02d", i + 1));
		ContactsApp.register("612345600");
		ContactsApp.imported(NAMES.length, 2);

		Contacts contacts = ContactsApp.contacts();
		ContactsApp.tap(R.id.button_all_contacts);
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		// Only the first five rows fit on screen; Amy alone carries the badge.
		assertEquals("[A]Amy Ng*, Ann Lee, [B]Bob Ray, [C]Cleo Moss, [D]Dan Wu", ContactsApp.shown(list));

		// the menu: EasyTalk users only, then all again
		ContactsApp.tap(R.id.button_edit_contacts);
		ContactsApp.click(ContactsApp.popup().findViewById(R.id.contacts_show_easytalkonly));
		list = (ListView) contacts.findViewById(android.R.id.list);
		assertEquals("[A]Amy Ng*, [M]Max Orr*", ContactsApp.shown(list));
		Cursor users = ((CursorAdapter) list.getAdapter()).getCursor();
		// The adapter's cursor is the one the activity keeps in Contacts.contactCursor.
		assertSame(users, Contacts.contactCursor);
		ContactsApp.tap(R.id.button_edit_contacts);
		ContactsApp.click(ContactsApp.popup().findViewById(R.id.contacts_show_allfriends));
		assertEquals("[A]Amy Ng*, Ann Lee, [B]Bob Ray, [C]Cleo Moss, [D]Dan Wu", ContactsApp.shown(list));
		// Switching back to all contacts closes the users-only cursor.
		assertTrue(users.isClosed());

		// the index jumps to a letter's first contact and shows the letter a moment
		ListView index = (ListView) contacts.findViewById(R.id.contacts_index);
		// The index lists every letter, L and Q included, so position 10 is K. Kim Cho is the
		// list's 12th row, so position 11 comes first.
		Host.tap(letter(index, 10));
		assertEquals(11, list.getFirstVisiblePosition());
		assertTrue(ContactsApp.shown(list), ContactsApp.shown(list).startsWith("[K]Kim Cho, [M]Max Orr*"));
		TextView overlay = overlay();
		assertEquals("K", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// By 700 ms the overlay has hidden itself.
		Host.run(700);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		// from there, S: its first contact at the top
		Host.tap(letter(index, 18));
		assertEquals(17, list.getFirstVisiblePosition());
		assertTrue(ContactsApp.shown(list), ContactsApp.shown(list).startsWith("[S]Sue Lim, [T]Tom Ash"));
		Host.run(700);
		Host.tap(letter(index, 0));
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals("[A]Amy Ng*, Ann Lee, [B]Bob Ray, [C]Cleo Moss, [D]Dan Wu", ContactsApp.shown(list));

		// scrolling shows the letter of the rows coming in, and hides it once the list rests
		float x = list.getWidth() / 2f;
		Host.touch(list, MotionEvent.ACTION_DOWN, x, 300);
		// Drags upward from y 300 to 80 in 20-pixel steps, with no release, so the list is still
		// moving when it is checked.
		for (int y = 280; y >= 80; y -= 20) Host.touch(list, MotionEvent.ACTION_MOVE, x, y);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		String last = ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.contact_name)).getText().toString();
		// While the list scrolls, the overlay shows the first letter of the last row laid out.
		assertEquals(last.substring(0, 1), overlay.getText().toString());
		Host.touch(list, MotionEvent.ACTION_UP, x, 80);
		// After the finger lifts, 2000 ms is enough for the list to rest and the overlay to hide.
		Host.run(2000);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	/** The index row of a letter, the index scrolled to it first as a finger would. */
	static View letter(ListView index, int pos) {
		// setSelection lays out the wanted row; getChildAt takes an index relative to the first
		// visible row.
		index.setSelection(pos);
		Host.run(100);
		return index.getChildAt(pos - index.getFirstVisiblePosition());
	}

	/** The floating letter: the window that is a bare TextView. */
	static TextView overlay() {
		TextView t = null;
		// Keeps the last window that is a bare TextView, and returns null if there is none.
		for (View v : android.view.WindowManagerGlobal.getInstance().getWindowViews())
			if (v instanceof TextView) t = (TextView) v;
		return t;
	}
}
