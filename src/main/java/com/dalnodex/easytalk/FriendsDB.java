/*
 * Keeps a local SQLite table of friend and contact records and gives the rest of the app cursors
 * and single-record writes over it. The inner SQLiteOpenHelper creates the friends table. On an
 * upgrade to version 3 it adds sort_key and fills it from each row's accountname. The constructor
 * opens a read handle and a write handle that every method shares. Each method reopens its handle
 * if close() has set it to null, and open() does the same for both handles. Methods match rows by
 * different keys: userid, the userid and emailorphone pair, easytalkid, or _id. get() turns the
 * current row of a cursor into a FacebookAccount, and the insert and update methods write
 * FacebookAccount fields back as columns.
 */
package com.dalnodex.easytalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;

public class FriendsDB {
	private static final String TAG = "FriendsDB";
	private final Context context;
	/**
	 * File name handed to SQLiteOpenHelper; changing it makes the app start on a new, empty
	 * database file.
	 */
	public static final String DATABASE_NAME = "FriendsList";

	public static final String TABLE_NAME = "friends";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the old and
	 * new numbers; onUpgrade only runs its migration when the new number is 3.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Both handles are opened in the constructor, and every method checks them for null first
	 * because close() sets them to null.
	 */
	private SQLiteDatabase readDB;
	private SQLiteDatabase writeDB;
	private DatabaseHelper mOpenHelper;
	/**
	 * Maps each column name to itself and is handed to SQLiteQueryBuilder in query(),
	 * getContactByEasytalkId() and getContactByPhone(). It is static yet refilled by each
	 * constructor call, so all instances share one map.
	 */
	private static HashMap<String, String> sAccountsProjectionMap;

	/**
	 * Sixteen public column names, the same columns the two getContactBy methods request; sort_key
	 * is not among them.
	 */
	public static String[] keyprojection = {
		"_id",
		"userid",
		"accountname",
		"firstname",
		"lastname",
		"updatetime",
		"userphotourl",
		"userphoto",
		"hasuserphoto",
		"isfavorite",
		"iseasytalkuser",
		"timezone",
		"favoriteindex",
		"type",
		"emailorphone",
		"easytalkid",	
	};

	/**
	 * Non-static inner class, so its callbacks can reach mOpenHelper of the enclosing FriendsDB.
	 * SQLiteOpenHelper runs onCreate for a missing database file and onUpgrade when the stored
	 * version is below DATABASE_VERSION, both on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if(db == null)
				db = mOpenHelper.getWritableDatabase();

			// _id is INTEGER PRIMARY KEY, so it aliases the rowid and the long returned by
			// SQLiteDatabase.insert equals it. A fresh install already gets sort_key here, which
			// is why only the upgrade path has to add it.
			String sql = "CREATE TABLE friends ("
					+ " _id INTEGER PRIMARY KEY,"
					+ "userid TEXT,"
					+ "accountname TEXT,"
					+ "type INTEGER," 
					+ "firstname TEXT,"
					+ "lastname TEXT,"
					+ "sort_key TEXT,"
					+ "updatetime TEXT,"
					+ "userphotourl TEXT,"
					+ "userphoto BLOB,"
					+ "hasuserphoto INTEGER,"
					+ "isfavorite INTEGER,"
					+ "iseasytalkuser INTEGER,"
					+ "timezone INTEGER,"
					+ "favoriteindex INTEGER,"
					+ "emailorphone Text," 
					+ "easytalkid Text"
					+ ");";

			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			if(db == null)
				db = mOpenHelper.getWritableDatabase();
			
			// Any upgrade that lands on version 3 runs this, whether it starts from 1 or 2;
			// existing rows are kept, the column is added and then filled in place.
			if(newVersion == 3) {
				String sql = "ALTER TABLE friends ADD sort_key TEXT;";
				db.execSQL(sql);
				// fill the new sort_key column for the existing rows
				Cursor cur = db.query(TABLE_NAME, null, null, null, null, null, null);
				// The new column starts as NULL in each existing row, and NULLs sort first in
				// ascending order, so without this loop those rows would gather at the top of the
				// default sort_key order used by query() and queryContacts().
				if(cur != null && cur.getCount() > 0) {
					while(cur.moveToNext()) {
						// _id is read as text only so it can be concatenated into the UPDATE
						// below.
						String id = cur.getString(cur.getColumnIndex("_id"));
						String name = cur.getString(cur.getColumnIndex("accountname"));							
						String sortkey = Consts.Methods.getPinYin(name);
						// escapeSql doubles each single quote, so a key like O'Neil becomes
						// O''Neil and stays inside the quoted literal below.
						sortkey = StringEscapeUtils.escapeSql(sortkey);
						String sql2 = "UPDATE friends SET sort_key = '" + sortkey + "' WHERE _id=" + (id) + ";";
						db.execSQL(sql2);				
					}
				}
			}
		}
	}

	/**
	 * Opening both handles here means constructing FriendsDB creates or upgrades the database file
	 * at once, on the calling thread.
	 */
	public FriendsDB(Context ctx) {
		sAccountsProjectionMap = new HashMap<String, String>();
		sAccountsProjectionMap.put("_id", "_id");		
		sAccountsProjectionMap.put("userid", "userid");	
		sAccountsProjectionMap.put("accountname", "accountname");
		sAccountsProjectionMap.put("firstname", "firstname");	
		sAccountsProjectionMap.put("lastname", "lastname");
		sAccountsProjectionMap.put("updatetime", "updatetime");
		sAccountsProjectionMap.put("userphotourl", "userphotourl");
		sAccountsProjectionMap.put("userphoto", "userphoto");
		sAccountsProjectionMap.put("hasuserphoto", "hasuserphoto");
		sAccountsProjectionMap.put("isfavorite", "isfavorite");
		sAccountsProjectionMap.put("iseasytalkuser", "iseasytalkuser");
		sAccountsProjectionMap.put("timezone", "timezone");
		sAccountsProjectionMap.put("favoriteindex", "favoriteindex");
		sAccountsProjectionMap.put("type", "type");	
		sAccountsProjectionMap.put("emailorphone", "emailorphone");
		sAccountsProjectionMap.put("easytalkid", "easytalkid");
		sAccountsProjectionMap.put("sort_key", "sort_key");

		context = ctx;
		mOpenHelper = new DatabaseHelper(context);
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();
		
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();
	}

	/**
	 * Returns the rows of friends that match selection. The builder is given no column list, so it
	 * selects every column named in sAccountsProjectionMap, sort_key included, and get() can read
	 * each of them.
	 */
	public Cursor query(
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(sAccountsProjectionMap);

		String orderBy;
		// An empty or null sortOrder falls back to sort_key with Android's LOCALIZED collation,
		// which orders text by the device locale.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "  sort_key COLLATE LOCALIZED ASC";
		} else {
			orderBy = sortOrder;
		}

		Cursor cur = qb.query(
				readDB,
				null,
				selection,
				selectionArgs,
				null,
				null,
				orderBy);
		// Calling getCount() here makes the cursor run the query now rather than on first access.
		Log.v(TAG, "FriendsDB get count : " + cur.getCount());
		return cur;
	}

	/**
	 * Groups by accountname, so the cursor has one row per distinct account name. For columns
	 * other than accountname, SQLite takes the values from one row of each group.
	 */
	public Cursor queryDistinct(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "  sort_key COLLATE LOCALIZED ASC";
		} else {
			orderBy = sortOrder;
		}

		Cursor cursor = readDB.query(
				true,
				TABLE_NAME,
				columns,
				selection,
				selectionArgs,
				"accountname",
				null,
				orderBy,
				null
				);

		return cursor;
	}

	/**
	 * Returns one page of rows. The limit string "begin,count" is SQLite's offset-first form, so
	 * begin 20 and count 10 skip 20 rows and return the next 10. A null sortOrder means no ORDER
	 * BY, so the pages follow no set order.
	 */
	public Cursor queryFriends(
			String[] columns,
			String selection,
			String[] selectionArgs,
			String sortOrder,
			int count,
			int begin) {

		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		TextUtils.isEmpty(sortOrder);

		Cursor cursor = readDB.query(TABLE_NAME, columns, selection, selectionArgs, null, null, sortOrder, begin+","+count);


		return cursor;
	}

	/**
	 * Unlike the other query methods, this one returns null instead of an empty cursor, so callers
	 * must check for null. selection is used as written, with no bind arguments.
	 */
	public Cursor queryContacts(String selection) {
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		String orderBy = "  sort_key COLLATE LOCALIZED ASC";

		Cursor cur = readDB.query(
				true,
				TABLE_NAME,
				null,
				selection,
				null,
				null,
				null,
				orderBy,
				null
				);
		if (cur != null) {
			if (cur.getCount() == 0) {
				// no row found
				Log.v("test", TAG + ": queryContacts(), no row");
				// The empty cursor is closed here because the caller never receives it.
				cur.close();
				cur = null;
			} 
		} 
		return cur;
	}

	/**
	 * Renames every row whose easytalkid equals remoteid, writing the new name to both accountname
	 * and firstname along with a sort key from Consts.Methods.getPinYin. The statement is built as
	 * text, and escapeSql keeps the quotes in displayname and remoteid inside their literals.
	 */
	public void updateDisplayname(String remoteid, String displayname) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		displayname = StringEscapeUtils.escapeSql(displayname);
		String sortkey = Consts.Methods.getPinYin(displayname);
		String sql = "UPDATE " + TABLE_NAME 
				+ " SET accountname = '" + displayname 
				+ "', sort_key = '" + sortkey
				+ "', firstname = '" + displayname 
				+ "' WHERE easytalkid = '" + StringEscapeUtils.escapeSql(remoteid) + "';";
		writeDB.execSQL(sql);
		
	}

	/**
	 * Copies the cursor's current row into a new FacebookAccount; the caller must have moved the
	 * cursor onto a row first. An empty cursor yields an account with its default field values.
	 */
	public FacebookAccount get(Cursor cur) {
		FacebookAccount facc = new FacebookAccount();

		if(cur.getCount() < 1) {
			Log.v(TAG, TAG + "get(), cursor is empty");
		} else {
			// Only _id, hasuserphoto, favoriteindex and type are checked for presence. Every other
			// column read below must be in the cursor, since getColumnIndex returns -1 for a
			// missing name.
			int idColumn = cur.getColumnIndex("_id");
			if(idColumn < 0) {
				Log.v(TAG, TAG + ": get(), idColumn = " + idColumn);			
			} else {
				facc.id = cur.getInt(cur.getColumnIndex("_id"));
			}	

			facc.userid = cur.getString(cur.getColumnIndex("userid"));
			facc.accountname = cur.getString(cur.getColumnIndex("accountname"));
			facc.firstname = cur.getString(cur.getColumnIndex("firstname"));
			facc.lastname = cur.getString(cur.getColumnIndex("lastname"));
			facc.updatetime = cur.getString(cur.getColumnIndex("updatetime"));
			facc.userphotourl = cur.getString(cur.getColumnIndex("userphotourl"));
			facc.userphoto = cur.getBlob(cur.getColumnIndex("userphoto"));
			facc.sort_key = cur.getString(cur.getColumnIndex("sort_key"));

			int idx = cur.getColumnIndex("hasuserphoto");
			if(idx >=0 )
				facc.hasuserphoto = cur.getInt(cur.getColumnIndex("hasuserphoto"));
			facc.isfavorite = cur.getInt(cur.getColumnIndex("isfavorite"));
			facc.iseasytalkuser = cur.getInt(cur.getColumnIndex("iseasytalkuser"));
			facc.timezone =  cur.getInt(cur.getColumnIndex("timezone"));
			if(cur.getColumnIndex("favoriteindex") >= 0)
				facc.favoriteindex =  cur.getInt(cur.getColumnIndex("favoriteindex"));
			if(cur.getColumnIndex("type") >= 0)
				facc.type = cur.getInt(cur.getColumnIndex("type"));			
			facc.emailorphone = cur.getString(cur.getColumnIndex("emailorphone"));
			facc.easytalkid = cur.getString(cur.getColumnIndex("easytalkid"));			
		}

		return facc;
	}

	/**
	 * Adds one row keyed by userid and returns its _id. It returns -1 when userid or accountname
	 * is the empty string or when a row with that userid already exists. An existing row is left
	 * unchanged.
	 */
	public int insert(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		//Guarantee no duplicate
		int id = -1;
		final String userId = facc.userid;
		String accountName = facc.accountname;
		Log.v(TAG, TAG + ": insert(), userid = " + userId + ", accountName = " + accountName );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": insert(), empty user id");
		} else if("".equals(accountName)) {			
			Log.v(TAG, TAG + ": insert(), empty account name");
		} else {
			ContentValues values = new ContentValues();
			values.put("userid", facc.userid);		
			values.put("accountname",	facc.accountname);
			values.put("firstname", facc.firstname);			
			values.put("lastname", facc.lastname);

			values.put("sort_key", facc.sort_key);
			values.put("updatetime", facc.updatetime);
			values.put("userphotourl", facc.userphotourl);				
			values.put("userphoto", facc.userphoto);
			values.put("hasuserphoto", facc.hasuserphoto);
			values.put("isfavorite", facc.isfavorite);
			values.put("iseasytalkuser", facc.iseasytalkuser);
			values.put("timezone", facc.timezone);
			values.put("favoriteindex", facc.favoriteindex);
			values.put("type", facc.type);		
			values.put("emailorphone", facc.emailorphone);		
			values.put("easytalkid", facc.easytalkid);			

			// Only userid is checked, so two accounts that share a userid but differ in
			// emailorphone cannot both be stored through this method.
			String where = "userid = ?";	
			Cursor cursor = writeDB.query(
					FriendsDB.TABLE_NAME, 
					new String[] {"_id"},
					where,
					new String[] {userId},
					null,
					null,
					null,
					null);
						
			Log.v(TAG, TAG + ": insert(), COUNT = " + cursor.getCount() );
			if(cursor.getCount() == 0) {
				cursor.close();
				writeDB.insert(FriendsDB.TABLE_NAME, "userid", values);

				// The new _id is found by querying userid again rather than by taking insert's
				// return value; c is checked for null before use.
				Cursor c = writeDB.query(
						FriendsDB.TABLE_NAME, 
						new String[] {"_id", "easytalkid", "userid", "accountname" },
						where,
						new String[] {facc.userid},
						null,
						null,
						null,
						null);
				if(c == null || c.getCount() == 0) {
					Log.v(TAG, TAG + ": insert(), failed to insert" );
					if(c != null)
						c.close();
				} else {				
					c.moveToFirst();
					id = c.getInt(0);
					c.close();
				}
				Log.v(TAG, TAG + ": insert(), final id = " + id );
			} else {
				Log.v(TAG, TAG + ": insert(), an existing account" );
			}

			cursor.close();
		}
		return id;
	}

	/**
	 * Upserts by the userid and emailorphone pair and returns the _id of the inserted or matched
	 * row. It returns -1 when accountname or emailorphone is the empty string, or when the insert
	 * fails.
	 */
	public long insertContacts(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		Runtime run = Runtime.getRuntime();
		Log.i(TAG, TAG + ": insertContacts(), freeMemory = " + run.freeMemory());
		long id = -1;
		String accountName = facc.accountname;
		String emailOrPhone = facc.emailorphone;

		Log.v(TAG, TAG + ": insertContacts(), userid = " + facc.userid + ", accountName = " + accountName );
		Log.v(TAG, TAG + ": insertContacts(), emailorphone = " + emailOrPhone + ", easytalk_id = " + facc.easytalkid);		
		Log.v(TAG, TAG + ": insertContacts(), iseasytalkuser = " + facc.iseasytalkuser);
		if("".equals(accountName)) {			
			Log.v(TAG, TAG + ": insertContacts(), empty account name");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": insertContacts(), empty email or phone");
		} else {
			ContentValues values = new ContentValues();
			values.put("userid", facc.userid);		
			values.put("accountname", accountName);
			values.put("firstname", facc.firstname);			
			values.put("lastname", facc.lastname);
			values.put("updatetime", facc.updatetime);
			values.put("sort_key", facc.sort_key);
			values.put("userphotourl", facc.userphotourl);				
			values.put("userphoto", facc.userphoto);
			values.put("hasuserphoto", facc.hasuserphoto);
			values.put("isfavorite", facc.isfavorite);
			values.put("iseasytalkuser", facc.iseasytalkuser);
			values.put("timezone", facc.timezone);
			values.put("favoriteindex", facc.favoriteindex);
			values.put("type", facc.type);		
			values.put("emailorphone", facc.emailorphone);		
			values.put("easytalkid", facc.easytalkid);				

			String where = "userid = ?"
					+ " and emailorphone = ?";				

			Cursor cursor = writeDB.query(
					FriendsDB.TABLE_NAME, 
					new String[] {"_id", "isfavorite", "iseasytalkuser", "easytalkid"},
					where,
					new String[] {facc.userid, facc.emailorphone},
					null,
					null,
					null,
					null);
						
			Log.v(TAG, "cursor.getCount() = " + cursor.getCount()  );
			if(cursor.getCount() == 0) {
				cursor.close();				
				Log.v(TAG, "FacebookAccount.ISEASYTALKUSER_KEY = " + values.getAsInteger("iseasytalkuser"));
				// insert returns the new rowid, which is the _id, or -1 on failure.
				id = writeDB.insert(FriendsDB.TABLE_NAME, "_id", values);	
			} else {
				Log.v(TAG, TAG + ": insertContacts(), contact count = " + cursor.getCount() );
				// With several matches, the preserved flags and the returned _id come from the
				// first row, but the update below writes to all matching rows.
				if(cursor.getCount() != 1) {
					Log.v(TAG, TAG + ": insertContacts(), duplicate contacts exist" );					
				}				

				cursor.moveToFirst();
				id = cursor.getInt(0);
				int isfavorites = cursor.getInt(1);			
				int iseasytalk = cursor.getInt(2);				
				String easytalkID = cursor.getString(3);

				Log.v(TAG, TAG + ": insertContacts(), easytalkID = " + easytalkID + ",iseasytalk = " + iseasytalk + ",isfavorites = " + isfavorites );				
				cursor.close();
				// keep the stored favorite order, and the easytalk state and favorite flag of a
				// known easytalk user
				values.remove("favoriteindex");
				// For example, stored iseasytalkuser 1, isfavorite 1 and easytalkid "E", with
				// incoming iseasytalkuser 0 and isfavorite 0, leaves 1, 1 and "E" in the row while
				// the other columns take the incoming values. A stored isfavorite of 0 lets the
				// incoming isfavorite through.
				if(iseasytalk == 1) {
					values.put("iseasytalkuser", 1);
					values.put("easytalkid", easytalkID);	
					if(isfavorites == 1) {
						values.put("isfavorite", 1);
					}
				}

				int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});
				if(count > 1) {
					Log.v(TAG, TAG + ": insertContacts(), update multiple contacts, strange" );
				}
			}
		}
		return id;
	}

	/**
	 * Adds a row keyed by easytalkid for an account whose iseasytalkuser is 1, returning the new
	 * or existing _id. It returns -1 when userid, accountname or easytalkid is empty or the
	 * account is not flagged. A row that already has that easytalkid is not written to; only a
	 * changed name is logged.
	 */
	public int insertByEasyTalkID(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		//Guarantee no duplicate
		int id = -1;
		final String userId = facc.userid;
		String accountName = facc.accountname;
		String easyTalkId = facc.easytalkid;
		Log.v(TAG, TAG + ": insertByEasyTalkID(), userId = " + userId + ", accountName = " + accountName );
		Log.v(TAG, TAG + ": insertByEasyTalkID(), easyTalkId = " +  easyTalkId);
		if("".equals(userId) || "".equals(accountName) || "".equals(easyTalkId)  ) {
			Log.v(TAG, TAG + ": insertEasyTalkUser(), empty user id, account name, or easytalk id");
		} else if (facc.iseasytalkuser != 1) {
			Log.v(TAG, TAG + ": insertByEasyTalkID(), not easytalk user");  
		} else {
			String where = "easytalkid = ?";				
			Cursor cursor = writeDB.query(
					FriendsDB.TABLE_NAME, 
					new String[] {"_id", "isfavorite", "iseasytalkuser", "accountname" },
					where,
					new String[] {easyTalkId},
					null,
					null,
					null,
					null);
			if(cursor.getCount() == 0) {
				cursor.close();
				ContentValues values = new ContentValues();
				values.put("userid", facc.userid);		
				values.put("accountname",	facc.accountname);
				values.put("firstname", facc.firstname);			
				values.put("lastname", facc.lastname);

				values.put("sort_key", facc.sort_key);
				values.put("updatetime", facc.updatetime);
				values.put("userphotourl", facc.userphotourl);				
				values.put("userphoto", facc.userphoto);
				values.put("hasuserphoto", facc.hasuserphoto);
				values.put("isfavorite", facc.isfavorite);
				values.put("iseasytalkuser", facc.iseasytalkuser);
				values.put("timezone", facc.timezone);
				values.put("favoriteindex", facc.favoriteindex);
				values.put("type", facc.type);		
				values.put("emailorphone", facc.emailorphone);		
				values.put("easytalkid", facc.easytalkid);				

				writeDB.insert(FriendsDB.TABLE_NAME, "userid", values);

				Cursor c = writeDB.query(
						FriendsDB.TABLE_NAME, 
						new String[] {"_id"},
						where,
						new String[] {easyTalkId},
						null,
						null,
						null,
						null);
				if(c.getCount() < 1) {
					//something wrong
					Log.v(TAG, TAG + ": insertByEasyTalkID(), insert failure for userid = " + facc.userid);					
				} else {				
					c.moveToFirst();
					id = c.getInt(0);
				}
				c.close();
			} else {
				Log.v(TAG, TAG + ": insertByEasyTalkID(), contact count = " + cursor.getCount() );
				if(cursor.getCount() != 1) {
					Log.v(TAG, TAG + ": insertByEasyTalkID(), duplicate contacts exist" );	
				}
				
				cursor.moveToFirst();
				id = cursor.getInt(0);
				// Indexes follow the column list of the query above: 0 is _id, 2 is iseasytalkuser
				// and 3 is accountname.
				int iseasyTalkUser = cursor.getInt(2);
				if(iseasyTalkUser == 1) {
					String cursorAccountName = cursor.getString(3);
					if(!cursorAccountName.equals(accountName))
						Log.v(TAG, TAG + ": insertByEasyTalkID(), if updated, displayname will be changed form " + cursorAccountName + " to " + accountName); 					
				} else
					Log.v(TAG, TAG + ": insertByEasyTalkID(), not easytalk user but has easytalk id, strange");
				
				cursor.close();
			}
		}

		return id;
	}

	/**
	 * Removes the row whose _id equals acc.id. If acc came from a cursor without _id, get() left
	 * acc.id at its default value.
	 */
	public void delete (FacebookAccount acc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		Log.v(TAG, "FriendsDB: delete(), id = " + acc.id);
		writeDB.delete(TABLE_NAME, "_id=" + acc.id, null);
	}

	/**
	 * Flags the row whose _id is lid as an easytalk user and stores its easytalkid. update returns
	 * the number of rows changed, which the log prints as id; it is 0 when no row has that _id.
	 */
	public void markUserAsEasyTalkUser(int lid, String easytalkid) {

		Log.v(TAG, "markUserAsEasyTalkUser");
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();


		String where = "_id = ?";
		
		ContentValues values = new ContentValues();		
		values.put("iseasytalkuser", 1);
		values.put("easytalkid", easytalkid);

		int id = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {Integer.toString(lid)});		
		Log.v(TAG, "markUserAsEasyTalkUser : id = " + id);

	}

	/**
	 * Clears the easytalk flag and resets favoriteindex to 0 for row lid. easytalkid and
	 * isfavorite keep their stored values, so getAllFavoriteContacts stops listing the row only
	 * because iseasytalkuser is no longer 1.
	 */
	public void markUserAsUnEasyTalkUser(int lid) {

		Log.v(TAG, "markUserAsUnEasyTalkUser");
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();


		String where = "_id = ?";
		
		ContentValues values = new ContentValues();		
		values.put("iseasytalkuser", 0);
		values.put("favoriteindex", 0);

		int id = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {Integer.toString(lid)});
		Log.v(TAG, "markUserAsUnEasyTalkUser : id = " + id);
	}


	/**
	 * Overwrites every column except _id in the rows matching the userid and emailorphone pair;
	 * the same two values are written back, so the key does not move. The query afterwards only
	 * prints the first match to standard output, and the changed-row count is only logged.
	 */
	public void update(FacebookAccount facc, String test) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {

			ContentValues values = new ContentValues();
			values.put("userid", facc.userid);		
			values.put("accountname", facc.accountname);
			values.put("firstname", facc.firstname);			
			values.put("lastname", facc.lastname);

			values.put("sort_key", facc.sort_key);
			values.put("updatetime", facc.updatetime);
			values.put("userphotourl", facc.userphotourl);				
			values.put("userphoto", facc.userphoto);
			values.put("hasuserphoto", facc.hasuserphoto);
			values.put("isfavorite", facc.isfavorite);
			values.put("iseasytalkuser", facc.iseasytalkuser);
			values.put("timezone", facc.timezone);
			values.put("favoriteindex", facc.favoriteindex);
			values.put("type", facc.type);		
			values.put("emailorphone", facc.emailorphone);		
			values.put("easytalkid", facc.easytalkid);				
			Log.v(TAG, "FriendsDB update() isfavorite : " + facc.isfavorite); 
			Log.v(TAG, "FriendsDB update() easytalkid : " + facc.easytalkid); 
			Log.v(TAG, "FriendsDB update() iseasytalkuser : " + facc.iseasytalkuser); 
			Log.v(TAG, "FriendsDB update() userid : " + facc.userid); 
			Log.v(TAG, "FriendsDB update() emailorphone : " + facc.emailorphone); 
			String where =  "userid=? and emailorphone = ?";
			int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});

			Cursor c = writeDB.query(
					FriendsDB.TABLE_NAME, 
					new String[] {"_id", "easytalkid", "userid", "accountname"},
					where,
					new String[] {facc.userid, facc.emailorphone},
					null,
					null,
					null,
					null);
			if(c == null || c.getCount() == 0) {	
				if(c != null)
					c.close();
			} else {	
				
				c.moveToFirst();
				
				System.out.println("facc.easytalkid="+c.getString(1)+"facc.accountname ="+c.getString(3));
				c.close();
			} 

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}
	
	/**
	 * Writes only isfavorite and favoriteindex and leaves the rest of each matching row unchanged;
	 * getAllFavoriteContacts orders favorites by this index.
	 */
	public void updateFavoriteIndex(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {

			ContentValues values = new ContentValues();
			values.put("isfavorite", facc.isfavorite);
			values.put("favoriteindex", facc.favoriteindex);		
			
			String where =  "userid=? and emailorphone = ?";
			int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});			

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}
	
	/**
	 * Writes favoriteindex and emailorphone to the rows matching the account's userid and
	 * emailorphone.
	 */
	public void updateEmailorphone(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {
			ContentValues values = new ContentValues();
			values.put("favoriteindex", facc.favoriteindex);		
			values.put("emailorphone", facc.emailorphone);	
			
			String where =  "userid=? and emailorphone = ?";
			int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});			

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}

	/**
	 * Rewrites the identity, photo and favorite columns, but not updatetime, userphotourl,
	 * timezone or type.
	 */
	public void updateUserToFavorites(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {
			ContentValues values = new ContentValues();
			values.put("userid", facc.userid);		
			values.put("accountname", facc.accountname);
			values.put("firstname", facc.firstname);			
			values.put("lastname", facc.lastname);
			values.put("sort_key", facc.sort_key);
			
			values.put("userphoto", facc.userphoto);
			values.put("hasuserphoto", facc.hasuserphoto);
			values.put("isfavorite", facc.isfavorite);
			values.put("iseasytalkuser", facc.iseasytalkuser);
			values.put("favoriteindex", facc.favoriteindex);
			values.put("emailorphone", facc.emailorphone);		
			values.put("easytalkid", facc.easytalkid);				
			
			int count = 0;
			// The pair clause could not match a null emailorphone, so this branch matches by
			// userid alone. Every row with that userid is updated and has its emailorphone set to
			// NULL.
			if(facc.emailorphone == null ){
				String where =  "userid=? ";
				count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid});			
			} else {
				String where =  "userid=? and emailorphone = ?";
				count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});			
			}

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}
	
	/**
	 * Stores a photo together with its hasuserphoto flag and URL.
	 */
	public void updateUserPhoteYes(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {
			ContentValues values = new ContentValues();			
			values.put("userphoto", facc.userphoto);
			values.put("hasuserphoto", facc.hasuserphoto);			
			values.put("userphotourl", facc.userphotourl);	
			
			String where =  "userid=? and emailorphone = ?";			
			int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});			

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}
	
	/**
	 * Same photo write as updateUserPhoteYes but without hasuserphoto, so the stored flag keeps
	 * its value.
	 */
	public void updateUserPhoteNo(FacebookAccount facc) {
		if(writeDB == null)
			writeDB =  mOpenHelper.getWritableDatabase();

		final String userId = facc.userid;
		String emailOrPhone = facc.emailorphone;		
		Log.v(TAG, TAG + ": update(), userId = " + userId + ", emailOrPhone = " + emailOrPhone );
		if("".equals(userId)) {
			Log.v(TAG, TAG + ": update(), empty userId");
		} else if("".equals(emailOrPhone)) {
			Log.v(TAG, TAG + ": update(), empty email or phone");
		} else {
			ContentValues values = new ContentValues();		
			values.put("userphoto", facc.userphoto);		
			values.put("userphotourl", facc.userphotourl);	
			
			String where =  "userid=? and emailorphone = ?";			
			int count = writeDB.update(FriendsDB.TABLE_NAME, values, where, new String[] {facc.userid, facc.emailorphone});			

			if(count < 1) {
				Log.v(TAG, "FriendsDB update() fails for userid = " + facc.userid); 
				//something wrong
			} else if(count > 1) {
				Log.v(TAG, TAG + ": update(), updated multiple contacts for userid = " + facc.userid); 	
			} 
		}			
	}

	/**
	 * Returns distinct userid and accountname pairs of easytalk users that are not favorites, in
	 * no set order. The arguments are bound as text, and the INTEGER column affinity in SQLite
	 * lets '0' and '1' compare equal to the stored numbers.
	 */
	public Cursor getAllNoFavoriteContacts(){
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();
		String []projection = {"userid", "accountname"};
		String selection = "isfavorite = ?"
				+" and iseasytalkuser = ?";
		
		Cursor cur = readDB.query(
				true,
				TABLE_NAME,
				projection,
				selection,
				new String[] {"0","1"},
				null,
				null,
				null,
				null
				);
		// The cursor comes back already on its first row; when nothing matched, moveToFirst
		// returns false and no row is current.
		cur.moveToFirst();
		Log.v(TAG, "FriendsDB : there are  nofavorites user : " + cur.getCount());
		
		return cur;
	}
	
	/**
	 * Works like getAllNoFavoriteContacts but for favorites, ordered by favoriteindex so the
	 * user's favorite order is kept; rows with an equal index have no set order among them.
	 */
	public Cursor getAllFavoriteContacts(){
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();
		String []projection = {"userid", "accountname"};
		String selection = "isfavorite = ?"
				+" and iseasytalkuser = ?";
		
		Cursor cur = readDB.query(
				true,
				TABLE_NAME,
				projection,
				selection,
				new String[] {"1","1"},
				null,
				null,
				"favoriteindex",
				null
				);
		
		cur.moveToFirst();
		Log.v(TAG, "FriendsDB : there are favorites user : " + cur.getCount());
		return cur;
	}
	
	
	/**
	 * Returns the rows with the given easytalkid using the same sixteen columns as keyprojection,
	 * without sort_key.
	 */
	public Cursor getContactByEasytalkId(String rid) {
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(sAccountsProjectionMap);	
		
		String selection = "easytalkid = ?";
		Cursor cur = qb.query(
				readDB,
				new String[] {"_id", "userid", "accountname", "firstname", "lastname", "updatetime", "userphotourl",
						"userphoto", "hasuserphoto", "isfavorite", "iseasytalkuser", "timezone", "favoriteindex", "type",
						"emailorphone", "easytalkid"},
				selection,
				new String[] {rid},
				null,
				null,
				"favoriteindex COLLATE LOCALIZED ASC ");
			
		return cur;
	}
	
	/**
	 * Matches emailorphone by exact text equality, so a number stored in a different format finds
	 * nothing.
	 */
	public Cursor getContactByPhone(String num) {
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(sAccountsProjectionMap);	
		
		String selection  = "emailorphone = ?";
		Cursor cur = qb.query(
				readDB,
				new String[] {"_id", "userid", "accountname", "firstname", "lastname", "updatetime", "userphotourl",
						"userphoto", "hasuserphoto", "isfavorite", "iseasytalkuser", "timezone", "favoriteindex", "type",
						"emailorphone", "easytalkid"},
				selection,
				new String[] {num},
				null,
				null,
				"favoriteindex COLLATE LOCALIZED ASC ");
		
		
		return cur;
	}
	

	
	
	// ---closes the database---    
	public void close() {  
		// Both handles are set to null so the lazy checks in each method reopen them on the next
		// call; mOpenHelper.close() then releases the helper's own database.
		if(readDB != null) {
			readDB.close();
			readDB = null;
		}

		if(writeDB != null) {
			writeDB.close();
			writeDB = null;
		}
		mOpenHelper.close();              
	}

	/**
	 * Reopens both handles after close() and returns this, so calls can be chained as in new
	 * FriendsDB(ctx).open(). android.database.SQLException is unchecked, so callers are not forced
	 * to catch it.
	 */
	public FriendsDB open() throws SQLException{
		if(writeDB == null)
			writeDB = mOpenHelper.getWritableDatabase();
		if(readDB == null)
			readDB = mOpenHelper.getReadableDatabase();

		return this;
	}
}
