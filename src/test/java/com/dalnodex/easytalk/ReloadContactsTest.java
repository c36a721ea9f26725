/*
 * Drives the contacts reload popup end to end. It installs an AddressBook, signs a new install in
 * and opens the sound page, then adds a phone row that the first import missed. The popup is
 * opened twice: once to check that Cancel closes it, and once to press reload. After the reload,
 * count queries FriendsDB until the new number turns up.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: reloading the phone's contacts from the sound page's popup. */
@RunWith(RobolectricTestRunner.class)
public class ReloadContactsTest {

	@Test
	public void reloadImportsContactsAddedSinceTheFirstImport() throws Exception {
		AddressBook book = AddressBook.install();
		SignedIn.register("5550100006");
		final Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		// a contact in the address book that the first import didn't see
		book.db.execSQL("INSERT INTO phones VALUES (11, 'Ann Lee', '555-0123')");
		// The number is looked up by digits only, so the row stored as 555-0123 must be found as
		// 5550123; 0 here shows it was not yet imported.
		assertEquals(0, count("5550123"));

		// the popup opens and Cancel closes it
		SignedIn.click(s, R.id.account_contacts);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.reload_contacts_cancel).performClick();
		assertFalse(menu.isShowing());

		SignedIn.click(s, R.id.account_contacts);
		// The popup is fetched again after the second click, because each click may show a new
		// PopupWindow.
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.reload_contacts).performClick();
		assertFalse(menu.isShowing());
		// The import finishes later, so the test waits up to 5000 ms; it expects exactly one
		// matching row, which also shows the contact was not added twice.
		assertTrue(Host.until(() -> count("5550123") == 1, 5000));
	}

	/**
	 * Opens a fresh FriendsDB on every call and closes the cursor before returning, so repeated
	 * polling leaves no cursor open.
	 */
	static int count(String number) {
		Cursor c = new FriendsDB(RuntimeEnvironment.getApplication()).getContactByPhone(number);
		int n = c.getCount();
		c.close();
		return n;
	}
}
