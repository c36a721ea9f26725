/*
 * States the rules the contacts features rely on, by calling the import, the observers and
 * FriendsDB directly rather than through screens. setUp loads StartService, resets the static
 * Contacts.db and sets French dialling prefixes; tearDown closes and clears the database so no
 * test sees another's rows. The tests cover an import larger than one batch, favourites kept
 * across a reimport, user lookup by dialled number, the observer's import of new contacts, and the
 * pre-SDK-5 observer path.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the contacts jobs rest on: the import's batches and kept state, and the local user look-up. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// its static handler belongs to the main thread, where the app first loads it
		Class.forName(StartService.class.getName());
		// Contacts.db is static; it is cleared so that each test opens its own database.
		Contacts.db = null;
		// numbers are dialled from France
		DialPadActivity.countryCodeNum = "33";
		DialPadActivity.internationalPrefix = "00";
		DialPadActivity.longdistancePrefix = "0";
	}

	@After
	public void tearDown() {
		// Closing here keeps one test's open database from carrying over into the next.
		if (Contacts.db != null) Contacts.db.close();
		Contacts.db = null;
	}

	@Test
	public void importTakesEveryRowAcrossBatches() {
		AddressBook book = AddressBook.install();
		// 302 contacts, enough to need more than one batch. Contact 301 gets "06-12-34-5301",
		// stored as "0612345301".
		for (int i = 1; i <= 302; i++) book.save(i, String.format("Name %03d", i), String.format("06-12-34-5%03d", i));
		Contacts.contactsIntoDBHandler(app);
		Cursor c = Contacts.db.query(null, null, null, "_id");
		assertEquals(302, c.getCount());
		// Position 300 is the 301st row, past the first batch.
		c.moveToPosition(300);
		assertEquals("Name 301", c.getString(c.getColumnIndex("accountname")));
		assertEquals("0612345301", c.getString(c.getColumnIndex("emailorphone")));
		c.close();
	}

	@Test
	public void reimportKeepsFavouritesAndTheirOrder() {
		AddressBook book = AddressBook.install();
		book.save(1, "Amy Ng", "06-12-34-56-01");
		book.save(2, "Bob Ray", "06-12-34-56-02");
		Contacts.contactsIntoDBHandler(app);
		// both are users; Bob was made the first favourite, Amy the second
		Contacts.db.markUserAsEasyTalkUser(1, "100001");
		Contacts.db.markUserAsEasyTalkUser(2, "100002");
		// Amy gets favourite index 1 and Bob index 0, so Bob comes first.
		favourite("1", "0612345601", 1);
		favourite("2", "0612345602", 0);
		assertArrayEquals(new String[] { "Bob Ray", "Amy Ng" }, favourites());
		// Importing again must keep both flags and both indexes.
		Contacts.contactsIntoDBHandler(app);
		assertArrayEquals(new String[] { "Bob Ray", "Amy Ng" }, favourites());
	}

	@Test
	public void usersNumberFoundLocallyInDialledForm() {
		// No address book is used: rows go straight into the table.
		Contacts.db = new FriendsDB(app);
		FacebookAccount ann = new FacebookAccount();
		ann.userid = "1";
		ann.accountname = ann.firstname = ann.sort_key = "Ann Lee";
		ann.emailorphone = "0612345601";
		ann.iseasytalkuser = 1;
		ann.easytalkid = "100009";
		Contacts.db.insertContacts(ann);
		FacebookAccount bob = new FacebookAccount();
		bob.userid = "2";
		bob.accountname = bob.firstname = bob.sort_key = "Bob Ray";
		bob.emailorphone = "0612345602";
		Contacts.db.insertContacts(bob);
		// no server here: only the friends table can answer
		assertArrayEquals(new String[] { "100009", "Ann Lee" }, DialPadActivity.isEasytalkUser("33612345601"));
		assertArrayEquals(new String[] { null, null }, DialPadActivity.isEasytalkUser("33612345602"));
		// Bob's row is still in the table; it is just not a user.
		Cursor c = Contacts.db.queryFriends(new String[] { "accountname" }, "userid = ?", new String[] { "2" }, null, 20, 0);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void changeImportsNewContactsWithAllTheirRows() throws Exception {
		AddressBook book = AddressBook.install();
		ContactsObserver observer = new ContactsObserver(new Handler(), app);
		// knownIds is static, so it is emptied to make both contacts count as new.
		ContactsObserver.knownIds.clear();
		// nothing stored yet; Amy's short code comes before her number and address
		book.save(1, "Amy Ng", "*100#");
		book.save(1, "Amy Ng", "06-12-34-56-01");
		book.save(1, "Amy Ng", "amy@mail.example");
		observer.onChange(false);
		// Two rows, because the short code is not stored. The e-mail row takes the address as its
		// name.
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 2, 10000));
		Contacts.db.markUserAsEasyTalkUser(1, "100001");
		// Ann shares the user's number; her address is no user's
		book.save(2, "Ann Lee", "06-12-34-56-01");
		book.save(2, "Ann Lee", "ann@mail.example");
		observer.onChange(false);
		// Ann's number row is marked with Amy's server id because the numbers are equal, while her
		// e-mail row stays a non-user.
		assertTrue(Host.until(() -> ContactsApp.friends().size() == 4, 10000));
		assertEquals(Arrays.asList("1 Amy Ng 0612345601 1 100001 0 0", "1 amy@mail.example amy@mail.example 0 null 0 0",
				"2 Ann Lee 0612345601 1 100001 0 0", "2 ann@mail.example ann@mail.example 0 null 0 0"), ContactsApp.friends());
	}

	@Test
	public void contactAddedBelowSdk5IsReadFromItsPeopleRow() {
		AddressBook book = AddressBook.install();
		// Serves the book under the legacy Contacts authority as well.
		ShadowContentResolver.registerProviderInternal(android.provider.Contacts.AUTHORITY, book);
		book.save(7, "Ann Lee", "06-12-34-56-01");
		book.save(8, "Bob Ray", "bob@mail.example");
		// An SDK below 5 makes the observer read the legacy people rows; finally restores the real
		// value even when an assertion fails.
		Consts.Ints.SDK = 4;
		try {
			// The observer takes the added entry, and whether it is a phone number, from these
			// statics.
			ContactObserver.isPhone = true;
			ContactObserver.phoneOrEmail = "06-12-34-56-01";
			new ContactObserver(new Handler(), app).onChange(false);
			ContactObserver.isPhone = false;
			ContactObserver.phoneOrEmail = "bob@mail.example";
			new ContactObserver(new Handler(), app).onChange(false);
		} finally {
			Consts.Ints.SDK = android.os.Build.VERSION.SDK_INT;
		}
		assertEquals(Arrays.asList("7 Ann Lee 0612345601 0 null 0 0", "8 Bob Ray bob@mail.example 0 null 0 0"), ContactsApp.friends());
	}

	/**
	 * Builds a minimal account holding only the key fields, the favourite flag and its index,
	 * which updateFavoriteIndex writes.
	 */
	void favourite(String userid, String number, int index) {
		FacebookAccount f = new FacebookAccount();
		f.userid = userid;
		f.emailorphone = number;
		f.isfavorite = 1;
		f.favoriteindex = index;
		Contacts.db.updateFavoriteIndex(f);
	}

	String[] favourites() {
		List<String> names = new ArrayList<String>();
		Cursor c = Contacts.db.getAllFavoriteContacts();
		// Rewinds before iterating, so no row is skipped whatever the cursor's start position.
		for (c.moveToPosition(-1); c.moveToNext();) names.add(c.getString(c.getColumnIndex("accountname")));
		c.close();
		return names.toArray(new String[0]);
	}
}
