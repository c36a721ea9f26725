package com.dalnodex.easytalk;

/**
 * Plain record for one contact. The String constants are the keys for its fields, and the int
 * constants are the allowed values for type, iseasytalkuser and isfavorite.
 */
public class FacebookAccount {
	/*
	 * Where are the difference between AddressBookRawContacts and FacebookRawContacts?
	 * They includes the following fields. 
	 * AddressBookRawContacts: emailorphone
	 * FacebookRawContacts: easytalkid, userid, accountname, iseasytalkuser, timezone, userphourl,userphoto
	 */
	public static final String ID_KEY = "_id";
	public static final String USERID_KEY = "userid";
	public static final String VOICEMAIL_KEY = null;
	public static final String ACCOUNTNAME_KEY = "accountname";
	public static final String FIRSTNAME_KEY ="firstname"; 
	public static final String LASTNAME_KEY ="lastname"; 
	public static final String ISFAVORITE_KEY = "isfavorite";
	public static final String FAVORITEINDEX_KEY = "favoriteindex";
	public static final String UPDATETIME_KEY = "updatetime";				   
	public static final String ISEASYTALKUSER_KEY = "iseasytalkuser";
	public static final String TIMEZONE_KEY = "timezone";
	public static final String USERPHOTOURL_KEY = "userphotourl";
	public static final String USERPHOTO_KEY = "userphoto";
	public static final String HASUSERPHOTO_KEY = "hasuserphoto";
	
	public static final String EASYTALK_ID = "easytalkid";
	public static final String EmailOrPhone="emailorphone";

	//PhoneLookup: type
	public static final String FIELD_TYPE = "type";
	public static final String SORT_KEY = "sort_key";
	/**
	 * An ORDER BY clause on sort_key. COLLATE LOCALIZED is the Android SQLite collation that
	 * orders text by the device locale.
	 */
	public static final String DEFAULT_SORT_ORDER = "  sort_key COLLATE LOCALIZED ASC";	
	
	/*
	 * is not a easytalk user by default
	 */
	public static final int IS_EASYTALK_USER_NO = 0;
	public static final int IS_EASYTALK_USER_YES = 1;
	
	/*
	 * is not favorite by default
	 */
	public static final int ISFAVORITE_NO = 0;
	public static final int ISFAVORITE_YES = 1;
		
	/**
	 * Values for the type field. A Facebook record carries ACC_FACEBOOK (1).
	 */
	public static final int ACC_ADDRBOOK = 0;
	public static final int ACC_FACEBOOK = 1;
	
	
	public int type;	//type of record, has be 1 for facebook account
	
	/***
	 * the id for facebook account
	 */
	public String easytalkid;	
	public String userid;		//a string
	public String accountname;     //user name for the facebook account
	/**
	 * Holds IS_EASYTALK_USER_NO or IS_EASYTALK_USER_YES; 0 unless set.
	 */
	public int iseasytalkuser;
	public String firstname;
	public String lastname;
	public String emailorphone;

	public int isfavorite;
	public int favoriteindex;
	public int timezone;
	public String updatetime;
	public int id;
	public int hasuserphoto;
	public byte[] userphoto;
	public String userphotourl;

	public String sort_key;
		
}
