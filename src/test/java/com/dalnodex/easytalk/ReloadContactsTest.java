package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job: reloading the phone's contacts from the sound page's popup. */
@RunWith(RobolectricTestRunner.class)
public class ReloadContactsTest {

	/** The phone's address book: its phone numbers, nothing else. */
	public static class Book extends ContentProvider {
		static final List<Object[]> phones = new ArrayList<Object[]>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
				for (Object[] row : phones) c.addRow(row);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void reloadImportsContactsAddedSinceTheFirstImport() throws Exception {
		Book.phones.clear();
		Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
		SignedIn.register("5550100006");
		final Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		// a contact saved after the first import
		Book.phones.add(new Object[] { "11", "Ann Lee", "555-0123" });
		assertEquals(0, count("5550123"));

		// the popup opens and Cancel closes it
		SignedIn.click(s, R.id.account_contacts);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.reload_contacts_cancel).performClick();
		assertFalse(menu.isShowing());

		SignedIn.click(s, R.id.account_contacts);
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.reload_contacts).performClick();
		assertFalse(menu.isShowing());
		assertTrue(Host.until(() -> count("5550123") == 1, 5000));
	}

	static int count(String number) {
		Cursor c = new FriendsDB(RuntimeEnvironment.getApplication()).getContactByPhone(number);
		int n = c.getCount();
		c.close();
		return n;
	}
}
