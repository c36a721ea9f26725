/*
 * Provides an in-memory contacts provider for tests. install registers it under
 * ContactsContract.AUTHORITY. onCreate builds phone and e-mail tables with two views over them.
 * query maps each supported URI to one table or view. save adds a single row. insert, update and
 * delete through a resolver change nothing, so tests add data only through save.
 */
package com.dalnodex.easytalk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Host's part: the address book's contacts provider ("com.android.contacts"), serving the contacts,
 * phone and e-mail data rows over SQLite, and their rows as the older People provider ("contacts") gives them. Saving a contact notifies ContactsContract.Contacts observers.
 */
public class AddressBook extends ContentProvider {

	SQLiteDatabase db;

	public static AddressBook install() {
		return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives only as long as this provider object.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT)");
		db.execSQL("CREATE TABLE emails (contact_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT)");
		// UNION removes duplicate rows, so a contact saved under the same name in both tables
		// appears once. The first SELECT's aliases name the view's columns _id and display_name.
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name FROM phones UNION SELECT contact_id, display_name FROM emails");
		// Phone rows supply number and e-mail rows put their address in notes. name repeats
		// display_name, and the second SELECT takes its column names from the first.
		db.execSQL("CREATE VIEW people AS SELECT contact_id AS _id, display_name, display_name AS name, data1 AS number, NULL AS notes FROM phones"
				+ " UNION SELECT contact_id, display_name, display_name, NULL, data1 FROM emails");
		return true;
	}

	static String table(Uri uri) {
		// URIs are matched exactly, so a URI with an appended id or path gets null here, and query
		// then returns null.
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return "phones";
		if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) return "emails";
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) return "contacts";
		if (uri.equals(android.provider.Contacts.People.CONTENT_URI)) return "people";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String t = table(uri);
		return t == null ? null : db.query(t, projection, selection, args, null, null, sort);
	}

	/** Saves a number (or an address, with "@") for the contact, as the contacts app does. */
	public void save(int contactId, String name, String numberOrEmail) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("display_name", name);
		v.put("data1", numberOrEmail);
		// Only the "@" test chooses the table: anything without "@", even plain text, goes to
		// phones, and data4 stays null.
		db.insert(numberOrEmail.contains("@") ? "emails" : "phones", null, v);
		// Only the Contacts URI is notified, so observers registered solely on the phone or e-mail
		// URIs are not told.
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
