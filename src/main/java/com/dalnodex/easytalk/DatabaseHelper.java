/*
 * Defines the app's SQLite schema: table and column names, the integer codes stored in status,
 * type and flag columns, and the CREATE statements for the country, account, message, message
 * detail, call history and calling card tables. SQLiteOpenHelper calls onCreate on a fresh install
 * to create all six tables. It calls onUpgrade when DATABASE_VERSION exceeds the stored version;
 * for a move to 6, that step adds two message detail columns, rebuilds the country table and
 * updates the REG_STORE preferences. Two static helpers send the add-account request built from
 * SharedPreferences, once at once and then every 30 seconds from a shared Timer.
 */
package com.dalnodex.easytalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.packets.AddAccount;

import java.util.Timer;
import java.util.TimerTask;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = "DatabaseHelper";
	public static final String DATABASE_NAME = "COUNTRY_DATABASE";
	/**
	 * Raising this makes existing installs go through onUpgrade, which brings any earlier version
	 * to 6.
	 */
	public static final int DATABASE_VERSION = 6;
	/**
	 * Every table here names its primary key _id, which is the column name that cursor adapters
	 * such as the one in CountryCode require.
	 */
	public static final String COUNTRY_KEY = "_id";
	public static final String COUNTRY_CODE = "country_code";
	public static final String COUNTRY_NAME = "country_name";
	public static final String INTERNATIONAL_PREFIX = "international_prefix";
	public static final String COUNTRY_ABBREVIATION = "country_abbreviation";
	public static final String LONGDISTANCE_PREFIX = "longdistance_prefix";
	
	public static final String ACCOUNT_KEY = "_id";
	public static final String ACCOUNT_ID = "acc_id";
	public static final String ACCOUNT_TYPE = "acc_type";
	public static final String ACCOUNT_DISPLAYNAME = "acc_displayname";
	public static final String ACCOUNT_RINGFILE = "acc_ringfile";
	public static final String ACCOUNT_PHONENUM = "acc_phonenum";
	public static final String ACCOUNT_FIRSTNAME = "acc_firstname";
	public static final String ACCOUNT_LASTNAME = "acc_lastname";
	public static final String ACCOUNT_EMAIL = "acc_email";
	
	public static final String COUNTRY_TABLE = "country";
	public static final String ACCOUNT_TABLE = "account";
	public static final String MESSAGE_TABLE = "Message";
	public static final String MSGDETAIL_TABLE = "MessageDetails";
	public static final String CALLHISTORY_TABLE = "CallHistory";
	public static final String CALLINGCARD_TABLE = "CallingCard";
	
	// MESSAGE TABLE
	public static final String MESSAGE_MESSAGE = "message";
	public static final String MESSAGE_LOCAL_ID = "localid";
	public static final String MESSAGE_REMOTE_ID = "remoteid";
	public static final String MESSAGE_LOCAL_NAME = "localname";
	public static final String MESSAGE_REMOTE_NAME = "remotename";
	public static final String MESSAGE_STATUS = "status";
	public static final String MESSAGE_ISRECV = "isreceived";
	public static final String MESSAGE_TIMESTAMP = "timestamp";
	public static final String MESSAGE_ID = "_id";
	public static final String MESSAGE_TOTAL = "total";
	public static final String MESSAGE_NEWMESSAGE = "newmessage";
	public static final int MESSAGE_STATUS_NEW = 0;
	public static final int MESSAGE_STATUS_OLD = 1;
	public static final int MESSAGE_STATUS_DEL = 2;
	
	/**
	 * ISRECV_YES is 0, which is also the column default, so a row inserted without isreceived
	 * counts as YES.
	 */
	public static final int MESSAGE_ISRECV_YES = 0;
	public static final int MESSAGE_ISRECV_NO = 1;
	
	// MESSAGEDETAILS TABLE
	public static final String MSGDETAIL_MESSAGE = "message";
	public static final String MSGDETAIL_LOCAL_ID = "localid";
	public static final String MSGDETAIL_REMOTE_ID = "remoteid";
	public static final String MSGDETAIL_LOCAL_NAME = "localname";
	public static final String MSGDETAIL_REMOTE_NAME = "remotename";
	
	public static final String MSGDETAIL_ISRECV = "isreceived";
	public static final String MSGDETAIL_TIMESTAMP = "timestamp";
	public static final String MSGDETAIL_ID = "_id";
	public static final String MSGDETAIL_INCOMING = "incoming";
	public static final String MSGDETAIL_ISFIRST = "isfirst";
	public static final String MSGDETAIL_MESSAGEID = "messageid";
	public static final String MSGDETAIL_TYPE = "type";
	public static final String MSGDETAIL_FILE_STATUS = "filestatus";
	
	/**
	 * These codes are stored in the BOOL columns isfirst and incoming, where YES is 0. Compare
	 * values with the constants rather than treating them as true or false, since 0 reads as
	 * false.
	 */
	public static final int MSGDETAIL_ISFIRST_YES = 0;
	public static final int MSGDETAIL_ISFIRST_NO = 1;
	
	public static final int MSGDETAIL_INCOMING_YES = 0;
	public static final int MSGDETAIL_INCOMING_NO = 1;
	/**
	 * The column default of 0 makes a detail row inserted without isreceived count as YES. SERVER
	 * and PEER add two more states to the same column.
	 */
	public static final int MSGDETAIL_ISRECV_YES = 0;
	public static final int MSGDETAIL_ISRECV_NO = 1;
	public static final int MSGDETAIL_ISRECV_SERVER = 2;
	public static final int MSGDETAIL_ISRECV_PEER = 3;
	/**
	 * type defaults to 0 in a freshly created table, so rows inserted without it are text.
	 */
	public static final int MSGDETAIL_TYPE_TXT = 0;
	public static final int MSGDETAIL_TYPE_AUDIO = 1;
	public static final int MSGDETAIL_TYPE_VIDEO = 2;
	public static final int MSGDETAIL_TYPE_IMAGE = 3;
	public static final int MSGDETAIL_TYPE_LOCATION = 4;
	public static final int MSGDETAIL_TYPE_PHONE = 5;
	/**
	 * The POST codes run from 1 to 5 and the GET codes from 6 to 11. These numbers are saved in
	 * the filestatus column, so changing an existing value would misread rows already stored.
	 */
	public static final int MSGDETAIL_FILE_STATUS_NULL = 0;
	public static final int MSGDETAIL_FILE_STATUS_POST_READY = 1;
	public static final int MSGDETAIL_FILE_STATUS_POST_IN = 2;
	public static final int MSGDETAIL_FILE_STATUS_POST_SUCCEED = 3;
	public static final int MSGDETAIL_FILE_STATUS_POST_CANCEL = 4;
	public static final int MSGDETAIL_FILE_STATUS_POST_FAIL = 5;
	public static final int MSGDETAIL_FILE_STATUS_GET_READY = 6;
	public static final int MSGDETAIL_FILE_STATUS_GET_SUCCEED = 7;
	public static final int MSGDETAIL_FILE_STATUS_GET_CANCEL = 8;
	public static final int MSGDETAIL_FILE_STATUS_GET_FAIL = 9;
	
	public static final int MSGDETAIL_FILE_STATUS_GET_IN = 10;
	public static final int MSGDETAIL_FILE_STATUS_GETING = 11;
	
	// CALLHISTORY TABLE
	public static final String CALL_KEY = "_id";
	public static final String CALL_LOCALID = "calllocalid";
	public static final String CALL_LOCALNAME = "calllocalname";
	public static final String CALL_REMOTEID = "callremoteid";
	public static final String CALL_REMOTENAME = "callremotename";
	public static final String CALL_STARTTIME = "calltime";
	public static final String CALL_CALLDURATION = "callduration";
	public static final String CALL_DIRECTION = "calldirection";
	public static final String CALL_CALLID = "callerid"; 
	public static final String CALL_STATUS = "callstatus";
	public static final String CALL_CARRIER = "carrier";

	/**
	 * The CALL_STATUS codes start at 1, while callstatus defaults to 0, so a call row inserted
	 * without a status matches none of them.
	 */
	public static final int CALL_DIRECTION_INCOMING = 0;
	public static final int CALL_DIRECTION_OUTGOING = 1;
	public static final int CALL_STATUS_MISSED = 1;
	public static final int CALL_STATUS_PICKUP = 2;
	public static final int CALL_STATUS_DELETED = 3;
	
	// CALLINGCARD TABLE
	public static final String CARD_ID				="_id";
	public static final String CARD_NAME			="cardname";
	public static final String CARD_ACCESS_NUMBER	="cardaccess";
	public static final String CARD_PAUSE1			="cardpause1";
	public static final String CARD_PREV1			="cardprev1";
	public static final String CARD_PIN				="cardpin";
	public static final String CARD_PAUSE2			="cardpause2";
	public static final String CARD_PREV2			="cardprev2";
	public static final String CARD_DESTINATION		="carddestination";
	public static final String CARD_POST			="cardpost";
	public static final String CARD_VALUE			="cardvalue";
	public static final String CARD_MINUTES			="cardminutes";
	public static final String CARD_EXPIRE			="cardexpire";
	public static final String CARD_REMAIN_MINUTES	="cardremain";
	public static final String CARD_ISDEFAULT		="cardisdefault";
	
	/**
	 * cardisdefault defaults to 0, so a new card is not the default until it is set to 1.
	 */
	public static final int CARD_ISDEFAULT_YES = 1;
	public static final int CARD_ISDEFAULT_NO = 0;
	
	/**
	 * Assigned only in onCreate, so it stays null when an existing database is opened without
	 * being created.
	 */
	private static SQLiteDatabase SQLdb = null;
	/**
	 * Kept so that onUpgrade can build a DatabaseManager and reach the REG_STORE preferences.
	 */
	private Context context;

	/**
	 * upgrade2_0To2_1 recreates the country table with an identical statement. A change here must
	 * be made there too, so fresh and upgraded installs end up with the same table.
	 */
	private static final String country_sql = 
		"CREATE TABLE IF NOT EXISTS " + COUNTRY_TABLE + " (" + 
		COUNTRY_KEY 			+" integer primary key autoincrement," +
		COUNTRY_CODE			+" text not null," + 
		COUNTRY_NAME			+" text not null," + 
		INTERNATIONAL_PREFIX	+" TEXT," +
		COUNTRY_ABBREVIATION	+" TEXT," +
		LONGDISTANCE_PREFIX		+" TEXT" +
		");";
	
	private static final String account_sql = 
		"CREATE TABLE IF NOT EXISTS " + ACCOUNT_TABLE + " (" + 
		ACCOUNT_KEY 		+" integer primary key autoincrement," +
		ACCOUNT_ID 			+" TEXT," 	 +
		ACCOUNT_TYPE 		+" INTEGER," +
		ACCOUNT_DISPLAYNAME +" TEXT,"	 +
		ACCOUNT_RINGFILE 	+" TEXT,"	 +
		ACCOUNT_PHONENUM 	+" TEXT,"	 +
		ACCOUNT_FIRSTNAME 	+" TEXT,"	 +
		ACCOUNT_LASTNAME 	+" TEXT,"	 +
		ACCOUNT_EMAIL 		+" TEXT"	 +
		");";
	
	private static final String message_sql = 
		"CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE + " (" + 
		MESSAGE_ID + 			" INTEGER PRIMARY KEY  NOT NULL ,"+
		MESSAGE_LOCAL_ID + 		" TEXT,"+
		MESSAGE_LOCAL_NAME + 	" TEXT,"+
		MESSAGE_REMOTE_ID + 	" TEXT,"+
		MESSAGE_REMOTE_NAME + 	" TEXT,"+
		MESSAGE_MESSAGE + 		" TEXT,"+
		MESSAGE_TIMESTAMP + 	" INTEGER,"+
		MESSAGE_TOTAL + 		" INTEGER,"+ 
		" " + MESSAGE_STATUS + 	" INTEGER,"+ 
		" " + MESSAGE_ISRECV + 	" INTEGER DEFAULT 0"+
		");";
	
	private static final String msgdetail_sql = 
		"CREATE TABLE IF NOT EXISTS " + MSGDETAIL_TABLE + " (" + 
		MSGDETAIL_ID + 			" INTEGER PRIMARY KEY  NOT NULL ,"+
		MSGDETAIL_LOCAL_ID + 	" TEXT,"+
		MSGDETAIL_LOCAL_NAME + 	" TEXT,"+
		MSGDETAIL_REMOTE_ID + 	" TEXT,"+
		MSGDETAIL_REMOTE_NAME + " TEXT,"+
		MSGDETAIL_MESSAGE + 	" TEXT,"+
		MSGDETAIL_TIMESTAMP + 	" INTEGER,"+
		MSGDETAIL_INCOMING + 	" BOOL,"+ 
		MSGDETAIL_ISFIRST + 	" BOOL,"+ 
		MSGDETAIL_MESSAGEID + 	" INTEGER DEFAULT 0,"+
		" " + MSGDETAIL_ISRECV +	" INTEGER DEFAULT 0,"+
		MSGDETAIL_TYPE +		" INTEGER DEFAULT 0,"+
		MSGDETAIL_FILE_STATUS +	" INTEGER DEFAULT 0"+
		");";
	
	private static final String callhistory_sql = 
		"CREATE TABLE IF NOT EXISTS " + CALLHISTORY_TABLE + " (" + 
		CALL_KEY + 			" INTEGER PRIMARY KEY  NOT NULL ,"+
		CALL_CALLID + 		" INTEGER DEFAULT 0,"+
		CALL_LOCALID + 		" TEXT,"+
		CALL_LOCALNAME + 	" TEXT,"+
		CALL_REMOTEID + 	" TEXT,"+
		CALL_REMOTENAME + 	" TEXT,"+
		CALL_STARTTIME + 	" INTEGER,"+
		CALL_CALLDURATION + 		" INTEGER,"+ 
		CALL_DIRECTION + 			" INTEGER,"+
		CALL_CARRIER + 		" TEXT,"+
		CALL_STATUS + 			" INTEGER DEFAULT 0"+
		");";
	
private static final String callingcard_sql = 
			"CREATE TABLE IF NOT EXISTS " + CALLINGCARD_TABLE + " (" + 
			CARD_ID +				" INTEGER PRIMARY KEY  NOT NULL ,"+
			CARD_NAME + 			" TEXT,"+
			CARD_ACCESS_NUMBER +	" TEXT,"+
			CARD_PAUSE1 +			" INTEGER,"+
			CARD_PREV1 +			" TEXT,"+
			CARD_PIN +				" TEXT,"+
			CARD_PAUSE2 + 	" INTEGER,"+
			CARD_PREV2 +	" TEXT,"+
			CARD_DESTINATION + " TEXT,"+
			CARD_POST + 	" TEXT,"+
			CARD_VALUE + 	" FLOAT,"+ 
			CARD_MINUTES + 	" FLOAT,"+ 
			CARD_EXPIRE + 	" INTEGER,"+
			CARD_REMAIN_MINUTES +		" FLOAT,"+
			CARD_ISDEFAULT +		" INTEGER DEFAULT 0"+
			");";
	
	/**
	 * Package-private, so only classes in this package can construct the helper. SQLiteOpenHelper
	 * compares DATABASE_VERSION with the stored version on first database access and calls
	 * onCreate or onUpgrade as needed.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("country_sql = "+country_sql);
		SQLdb = db;
		// Each statement uses IF NOT EXISTS, so it runs without failing on a database that already
		// holds some of these tables.
		db.execSQL(country_sql);
		db.execSQL(account_sql);
		db.execSQL(message_sql);
		db.execSQL(msgdetail_sql); 
		db.execSQL(callhistory_sql);
		db.execSQL(callingcard_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "onUpgrade()");
		System.out.println("DatabaseHelper--------->onUpgrade()");
		// Any version before 6 gets the 5 to 6 step, which adds the columns version 6 needs.
		if (oldVersion < 6 && newVersion == 6) {
			upgrade2_0To2_1(db);
		}
	}
	
	/**
	 * Reached only when newVersion is exactly 6. If DATABASE_VERSION were raised to 7, a version 5
	 * install would get neither the new columns nor the rebuilt country table.
	 */
	private void upgrade2_0To2_1(SQLiteDatabase db) {
        // The added columns carry no DEFAULT. Message detail rows saved before the upgrade
        // therefore hold NULL in type and filestatus, whereas a freshly created table fills both
        // with 0.
        db.execSQL("ALTER TABLE " + MSGDETAIL_TABLE
                + " ADD "
                + MSGDETAIL_TYPE + " INTEGER;");
        db.execSQL("ALTER TABLE " + MSGDETAIL_TABLE
                + " ADD "
                + MSGDETAIL_FILE_STATUS + " INTEGER;");
        // Dropping the table discards every existing country row. insertCountryItems then refills
        // the recreated table and is handed the same db passed to onUpgrade.
        db.execSQL("DROP TABLE IF EXISTS " + COUNTRY_TABLE + ";");
        
        String create_country_sql = 
    		"CREATE TABLE IF NOT EXISTS " + COUNTRY_TABLE + " (" + 
    		COUNTRY_KEY 			+" integer primary key autoincrement," +
    		COUNTRY_CODE			+" text not null," + 
    		COUNTRY_NAME			+" text not null," + 
    		INTERNATIONAL_PREFIX	+" TEXT," +
    		COUNTRY_ABBREVIATION	+" TEXT," +
    		LONGDISTANCE_PREFIX		+" TEXT"
    		+
    		");";
        db.execSQL(create_country_sql);
        DatabaseManager manager = new DatabaseManager(context);
        manager.insertCountryItems(db);
        // Clears the stored code and records in REG_STORE that this upgrade ran. The two edits are
        // committed separately, so each is written on its own.
        SharedPreferences preferences = context.getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
        preferences.edit().putString("code", "").commit();
        preferences.edit().putBoolean("upgrade2_0To2_1", true).commit();
	}
	
	/**
	 * Sends the request at once. Only if general.reSendAddAccTimer is still null does it start a
	 * Timer that repeats the request after 30000 ms and every 30000 ms after that. A later call
	 * while that timer exists sends one extra request, but the timer keeps using the share from
	 * the first call. Timer tasks run on the Timer's own thread, not the UI thread.
	 */
	public static void sendAddAccSync(final SharedPreferences share) {
		AddAccSync(share);
		
		// Re-send the add-account request every 30 seconds
		if (general.reSendAddAccTimer == null) {
			general.reSendAddAccTimer = new Timer();
			Log.e("test", "Re-send AddAccSync after 30 seconds");
			general.reSendAddAccTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.v("test", " reSendAddAccTimer ");
					AddAccSync(share);
				}
			}, 30000, 30000);
		}
	}
	
	/**
	 * Returns without sending when accountid is missing or stored empty, since getString falls
	 * back to "". Otherwise it sends the stored account id, local id (0 if absent), display name,
	 * ring file, phone number, two empty strings, email and password, plus
	 * Consts.Ints.AB_ACC_INDEX and RegActivity.UPGRADE_CODE.
	 */
	public static void AddAccSync(final SharedPreferences share) {
		Log.v(TAG, "sendAddAccSync():preferences.getString(accountid) = "+share.getString("accountid",""));
			if(share.getString("accountid","") == null || "".equals(share.getString("accountid","")))	return ;		
			AddAccount.AddAccountSync(share.getString("accountid", ""), Consts.Ints.AB_ACC_INDEX, share.getInt("localid", 0),  
					share.getString("displayname", ""), share.getString("ringfile", ""), share.getString("phonenum", ""),
					"", "", share.getString("email", ""), share.getString("password", ""),RegActivity.UPGRADE_CODE);	
	}
}
