/*
 * Reacts to contact changes either by re-importing all contacts or by adding one, chosen by the
 * static phoneOrEmail that other code sets before a change arrives. With phoneOrEmail null,
 * onChange runs Contacts.contactsIntoDBHandler on a background task. Otherwise insertOneContact
 * looks the value up as a phone number or an email, depending on isPhone, builds a FacebookAccount
 * from the first matching row and stores it in FriendsDB. close ends each return path of
 * insertOneContact, clearing phoneOrEmail so the next change goes back to the full import, and
 * closing the cursor.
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

public class ContactObserver extends ContentObserver {

	public static final String TAG = "ContactObserver";
	private Context context;
	/**
	 * Kept as a field so close can release it from any exit of insertOneContact.
	 */
	private Cursor cursor = null;
	public static boolean isPhone = true;
	public static String phoneOrEmail = null;

	public ContactObserver(Handler handler, Context con) {
		super(handler);
		context = con;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.v(TAG, ":onChange()");
		Log.v(TAG, ": ContactsObserver(), phoneOrEmail = "+phoneOrEmail+"; isPhone = "+isPhone);
        if(phoneOrEmail == null) {
        	   new AsyncTask<Object, Object, Object>() {

       			@Override
       			protected void onPreExecute() {
       				
       			}

       			@Override
       			protected Object doInBackground(Object... params) {
       			    // Uses StartService.context, not the context given to this observer.
       			    Contacts.contactsIntoDBHandler(StartService.context);
       				return true;
       			}

       			@Override
       			protected void onPostExecute(Object result) {
       				
       			}
       			
       		}.execute();
        }else {
        	 // Runs on the thread that delivers onChange, not on a background task.
        	 insertOneContact();	
		}
	}
	
	private void insertOneContact() {
		
		// Below SDK 5 the legacy People table is searched, matching a phone on "number" and an
		// email on "notes".
		if(Consts.Ints.SDK < 5) {
			String where;
			if(isPhone) {
				where = "number = ?";
			}else {
				where = "notes = ?";
			}
			cursor = context.getContentResolver()
			.query(android.provider.Contacts.People.CONTENT_URI,
					null,
					where,
					new String[] { phoneOrEmail },
					null);
		}else {
			String where;
			if(isPhone) {
				where = ContactsContract.CommonDataKinds.Phone.NUMBER+" = ?";
				// Sorting by contact id descending makes moveToFirst pick the highest id; if
				// contacts 12 and 40 share the number, contact 40 is used.
				cursor = context.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                null, 
                                where,
                                new String[] { phoneOrEmail }, 
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" DESC");
			}else {
				where = ContactsContract.CommonDataKinds.Email.DATA+" = ?";
				cursor = context.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				                null, 
				                where, 
				                new String[] { phoneOrEmail }, 
				                ContactsContract.CommonDataKinds.Email.CONTACT_ID+" DESC");
			}
		}

		if (cursor == null || cursor.getCount() <= 0) {
			Log.v(TAG, ": ContactsObserver(), no Contacts");
			close();
			return;
		}

		cursor.moveToFirst();

		String userid = null;
		// In the legacy table the row's own _id is the contact id.
		if(Consts.Ints.SDK < 5) {
			userid = cursor.getString(cursor
						.getColumnIndex("_id"));
		}else {
			if(isPhone) {
				userid = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));			
			}else {
				userid = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)); 			
			}
		}
		
		Log.v(TAG, ": ContactsObserver(), cursor.getCount() = "+cursor.getCount());

		String displayName = null;
		String pOrE = null;
		if(isPhone) {
			displayName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			pOrE = cursor.getString(cursor
					.getColumnIndex(Consts.Ints.SDK < 5 ? "number" : ContactsContract.CommonDataKinds.Phone.NUMBER));
			
		}else {
			pOrE = cursor.getString(cursor
					.getColumnIndex(Consts.Ints.SDK < 5 ? "notes" : ContactsContract.CommonDataKinds.Email.DATA));
			// For emails the name comes from the Data display-name column.
			displayName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			
		}
		
		Log.v(TAG, ": ContactsObserver(), displayName = "+displayName);
		Log.v(TAG, ": ContactsObserver(), phoneNo = "+pOrE);
		Log.v(TAG, ": ContactsObserver(), userid = "+userid);

		// Every null or empty value ends here: each branch closes and returns, and the validity
		// checks only choose the log message.
		if (pOrE == null || "".equals(pOrE)) {
			if(isPhone && !Consts.Methods.IsPhoneNumber(pOrE)) {
				Log.e(TAG, " addContacts2FriendsDB(), illegal pOrE or empty pOrE ");
	    		close();
	    		return;	
			}else if(!Consts.Methods.IsEmailAddr(pOrE)){
				Log.v(TAG, " addContacts2FriendsDB(), illegal pOrE or empty pOrE");
	    		close();
	    		return;				
			}else {
				close();
				return;
			}

		}

    	
		if(Contacts.db == null) {
			Contacts.db = new FriendsDB(context);
		}
		FacebookAccount faceBook = new FacebookAccount();

		// With no display name the phone or email stands in for it.
		if (displayName == null || "".equals(displayName)) {
			displayName = pOrE;
		}

		// Hyphens are removed before the sort key is made, so "Ann-Lee" is stored and sorted as
		// "AnnLee".
		displayName = displayName.replaceAll("[-]", "");
		String esortkey = Consts.Methods.getPinYin(displayName);

		faceBook.userid = userid;
		faceBook.firstname = displayName;
		faceBook.accountname = displayName;
		faceBook.sort_key = esortkey;
		// stored without hyphens, as the full import stores it
		pOrE = pOrE.replaceAll("[-]", "");
		faceBook.emailorphone = pOrE;
		// Without a contact photo the bundled head drawable is stored as bytes, and hasuserphoto 0
		// marks it as the default.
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

		if(isPhone) {
			// Only phone numbers go through getfinalNum, and only for the lookup below;
			// emailorphone already holds the unconverted number.
			pOrE = DialPadActivity.getfinalNum(pOrE);
		}
		System.out.println("emailNo = "+pOrE);
		String[] getFetchResult = DialPadActivity.isEasytalkUser(pOrE);
		Log.v(TAG, "getFetchResult[0] = "+getFetchResult[0]);
		// A null or empty first element means the lookup found no user, so easytalkid stays unset.
		if (getFetchResult[0]==null || "".equals(getFetchResult[0])) {
			faceBook.iseasytalkuser = 0;

		} else {
			faceBook.iseasytalkuser = 1;
			faceBook.easytalkid = getFetchResult[0];
		}

		// A -1 from the insert is only logged; close still runs.
		if (Contacts.db.insertContacts(faceBook) == -1) {
			Log.v(TAG, ": addContacts2FriendsDB(), failed insertContacts for pOrE = "
					+ pOrE);
		} else {
			Log.v(TAG, ": addContacts2FriendsDB(), successed insertContacts for pOrE = "
					+ pOrE);
		}
		
		close();
	}
	
	private void close() {
		phoneOrEmail = null;
		if(cursor != null) {
			cursor.close();
		}
	}
}
