/*
 * Keeps FriendsDB in step with the device contacts. knownIds is a static list shared by all
 * instances: it is filled once from FriendsDB's userid column and then grows with each successful
 * insert. onChange scans every contact id on a background task and hands each unknown id to
 * addPeople2FriendsDB below SDK 5, or to addContacts2FriendsDB otherwise. The newer path writes
 * one FriendsDB row for each valid phone number and each valid email of the contact. Each row is
 * checked against DialPadActivity's user lookup.
 */
package com.dalnodex.easytalk;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * On each contact change, finds contact ids that are not in knownIds and copies those contacts into
 * FriendsDB.
 */
public class ContactsObserver extends ContentObserver {

	private static final String TAG = "ContactsObserver";
	/**
	 * Static, so the context of the most recently built observer serves all instances and
	 * initKnownIds.
	 */
	static Context context;
	/**
	 * contains scans this list entry by entry, so each check costs time in proportion to its size.
	 */
	static ArrayList<String> knownIds = new ArrayList<String>();

	public ContactsObserver(Handler handler, Context context) {
		super(handler);
		ContactsObserver.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.v(TAG, " ContactsObserver : onChange()");
		// initKnownIds runs on the calling thread, before the background task starts.
		if (knownIds.size() == 0) {
			// While FriendsDB has no rows, the list stays empty and this seeding repeats on each
			// change.
			initKnownIds();
		}
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Cursor cur;
				// Below SDK 5 the legacy People table is read, sorted by localized display name.
				if (Consts.Ints.SDK < 5) {
					cur = context.getContentResolver()
							.query(android.provider.Contacts.People.CONTENT_URI,
									null,
									null,
									null,
									"display_name COLLATE LOCALIZED ASC");
				} else {
					// Contacts with a null or empty display name are never scanned, so they are
					// never imported by this path.
					String select = "((display_name NOTNULL) AND (display_name != '' ))";
					cur = context.getContentResolver()
							.query(ContactsContract.Contacts.CONTENT_URI,
									null,
									select,
									null,
									null);
				}

				if (cur != null && cur.getCount() > 0) {
					Log.v(TAG, " ContactsObserver(), cur.getCount() = " + cur.getCount());
					ArrayList<String> newIds = new ArrayList<String>();
					while (cur.moveToNext()) {
						// Both tables key their rows by "_id", so one column name serves either
						// SDK branch.
						String userid = cur.getString(cur.getColumnIndex("_id"));
						// collect ids that are not yet known
						if (!knownIds.contains(userid)) {
							newIds.add(userid);
							Log.e(TAG, ": ContactsObserver(), Add to newIds : userid =  " + userid);
						}
					}

					if (newIds.size() > 0) {
						for (int i = 0; i < newIds.size(); i++) {
							Log.i(TAG, ": ContactsObserver(), newIds.size(): =  " + newIds.size()
									+ "; newIds.get(" + i + ") = " + newIds.get(i));
							if (Consts.Ints.SDK < 5) {
								addPeople2FriendsDB(newIds.get(i));
							} else {
								addContacts2FriendsDB(newIds.get(i));
							}
						}
					}
				} else {
					Log.v(TAG, "ContactsObserver: ContactsObserver(), no Contacts");
				}
				// The cursor is closed on both the found and the empty paths.
				if (cur != null) {
					cur.close();
				}
				return true;
			}

		}.execute();
	}

	/**
	 * Appends every userid from FriendsDB to knownIds without clearing it first. onChange calls it
	 * only when knownIds is empty.
	 */
	public static void initKnownIds() {
		if (Contacts.db == null) {
			Contacts.db = new FriendsDB(context);
		}
		// All null arguments read every FriendsDB row.
		Cursor cur = Contacts.db.query(null, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				String userid = cur.getString(cur.getColumnIndex("userid"));
				knownIds.add(userid);
			}
		} else {
			Log.e(TAG, " ContactsObserver : FriendsDB is null");
		}
		Log.i(TAG, " ContactsObserver : knownIds.size() = " + knownIds.size());
		if (cur != null) {
			cur.close();
		}
	}

	private void addPeople2FriendsDB(String userid) {
		FacebookAccount faceBook = new FacebookAccount();
		if (Contacts.db == null) {
			Contacts.db = new FriendsDB(context);
		}
		// The id is put into the selection as a bare number and comes from the "_id" column
		// scanned in onChange.
		String select = "_id = " + userid;
		Cursor cur = context.getContentResolver()
				.query(android.provider.Contacts.People.CONTENT_URI,
						null,
						select,
						null,
						"display_name COLLATE LOCALIZED ASC");
		// Column indexes are taken before moving, and an empty result goes to the log branch
		// below.
		int idColumn = cur.getColumnIndex("_id");
		int peopleNameIndex = cur.getColumnIndex("name");
		if (cur.moveToFirst()) {
			faceBook.userid = cur.getString(idColumn);
			// The legacy "name" column fills both name fields, and its pinyin becomes the sort
			// key.
			faceBook.firstname = cur.getString(peopleNameIndex);
			faceBook.accountname = cur.getString(peopleNameIndex);
			faceBook.sort_key = Consts.Methods.getPinYin(faceBook.accountname);
			faceBook.userphoto = ImageHelper.getPhoto(faceBook.userid, context);
			if (faceBook.userphoto != null) {
				faceBook.hasuserphoto = 1;
			} else {
				Bitmap cachedImage = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.head);
				byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
				faceBook.userphoto = imageByte;
				faceBook.hasuserphoto = 0;
			}
			// Inserts with insert, not insertContacts, and adds the id to knownIds.
			Contacts.db.insert(faceBook);
			knownIds.add(faceBook.userid);
		} else {
			Log.v(TAG, "addPeople2FriendsDB, no People's _ID like " + userid);
		}
		cur.close();
	}

	private void addContacts2FriendsDB(String userid) {
		Log.v(TAG, " addContacts2FriendsDB(), userid = " + userid);
		FacebookAccount faceBook = new FacebookAccount();
		if (Contacts.db == null) {
			Contacts.db = new FriendsDB(context);
		}
		// The photo is loaded once and shared by every phone and email row written for this
		// contact.
		faceBook.userphoto = ImageHelper.getPhoto(userid, context);
		if (faceBook.userphoto != null) {
			faceBook.hasuserphoto = 1;
		} else {
			Bitmap cachedImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.head);
			byte[] imageByte = ImageHelper.changeBitmapToByte(cachedImage);
			faceBook.userphoto = imageByte;
			faceBook.hasuserphoto = 0;
		}

		// Phone and email rows are both matched on contact_id, here as a quoted string.
		String select = "contact_id = '" + userid + "'";
		Cursor cur = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						select,
						null,
						null);
		String eselect = "contact_id = '" + userid + "'";
		Cursor eCur = context.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						eselect,
						null,
						null);

		while (cur != null && cur.moveToNext()) {
			Log.v(TAG, " addContacts2FriendsDB(), There is one new record about phone");
			String name = cur.getString(cur.getColumnIndex("display_name"));
			String phoneNo = cur.getString(cur.getColumnIndex("data1"));
			// An empty or invalid number is skipped; the remaining phone and email rows go on.
			if (phoneNo == null || "".equals(phoneNo) || !Consts.Methods.IsPhoneNumber(phoneNo)) {
				Log.e(TAG, " addContacts2FriendsDB(), illegal phoneNo or empty phoneNo ");
				continue;
			}
			phoneNo = phoneNo.replaceAll("[-]", "");
			// The country-code form is used only for the user lookup; the stored number is the
			// hyphen-free phoneNo.
			String phoneNoWithCountryCode = DialPadActivity.getfinalNum(phoneNo);
			String[] getFetchResult = DialPadActivity.isEasytalkUser(phoneNoWithCountryCode);
			if (getFetchResult[0] != null && !"".equals(getFetchResult[0])) {
				faceBook.iseasytalkuser = 1;
				faceBook.easytalkid = getFetchResult[0];
			} else {
				faceBook.iseasytalkuser = 0;
				faceBook.easytalkid = null;
			}
			if (name == null || "".equals(name)) {
				name = phoneNo;
			}
			// Here the sort key is made before hyphens are removed from the name, so "Kim-Su" is
			// sorted by "Kim-Su" but stored as "KimSu".
			String sortkey = Consts.Methods.getPinYin(name);
			faceBook.emailorphone = phoneNo;
			name = name.replaceAll("[-]", "");
			faceBook.userid = userid;
			faceBook.firstname = name;
			faceBook.accountname = name;
			faceBook.sort_key = sortkey;
			// A failed phone insert moves on to the next row without touching knownIds. Each
			// success appends the id, so a contact with several numbers appears in knownIds several
			// times.
			if (Contacts.db.insertContacts(faceBook) == -1) {
				Log.v(TAG, ": addContacts2FriendsDB(), failed insertContacts for phoneNo = "
						+ phoneNoWithCountryCode);
				continue;
			}
			knownIds.add(userid);
		}

		// Reuses the same faceBook object: email rows overwrite the fields set by phone rows, and
		// the photo carries over. easytalkid is cleared for a row that is not a user.
		while (eCur != null && eCur.moveToNext()) {
			Log.v(TAG, " addContacts2FriendsDB(), There is one new record about email");
			String emailNo = eCur.getString(eCur.getColumnIndex("data1"));
			// The email row's "data4" column supplies the name, and the email address stands in
			// when it is empty.
			String ename = eCur.getString(eCur.getColumnIndex("data4"));
			if (emailNo == null || "".equals(emailNo) || !Consts.Methods.IsEmailAddr(emailNo)) {
				Log.v(TAG, " addContacts2FriendsDB(), illegal emailNo or empty emailNo");
				continue;
			}
			if (ename == null || "".equals(ename)) {
				ename = emailNo;
			}
			// Unlike the phone loop, hyphens are removed before the sort key is made.
			ename = ename.replaceAll("[-]", "");
			String esortkey = Consts.Methods.getPinYin(ename);
			faceBook.userid = userid;
			faceBook.firstname = ename;
			faceBook.accountname = ename;
			faceBook.sort_key = esortkey;
			faceBook.emailorphone = emailNo;
			String[] getFetchResult = DialPadActivity.isEasytalkUser(emailNo);
			if (getFetchResult[0] != null && !"".equals(getFetchResult[0])) {
				faceBook.iseasytalkuser = 1;
				faceBook.easytalkid = getFetchResult[0];
			} else {
				faceBook.iseasytalkuser = 0;
				faceBook.easytalkid = null;
			}
			if (Contacts.db.insertContacts(faceBook) == -1) {
				Log.v(TAG, ": addContacts2FriendsDB(), failed insertContacts for emailNo = "
						+ emailNo);
				return;
			}
			knownIds.add(userid);
		}

		if (cur != null) {
			cur.close();
		}
		if (eCur != null) {
			eCur.close();
		}
	}
}
