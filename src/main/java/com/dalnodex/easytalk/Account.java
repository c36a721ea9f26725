/*
 * Holds one account's settings as public mutable fields that start at -1, zero or the empty
 * string. Alongside them are named string key constants for those settings and an ordering clause,
 * so other code can read and write an account by field or by key.
 */
package com.dalnodex.easytalk;

public class Account {
	/**
	 * Both ids stay -1 until a caller assigns a real value, so -1 marks an id that is not set yet.
	 */
	public int id = -1;
	public int regid= -1;
	public int needreg = 0;
	public int timeout = 0;
	public String resultstr = "";

	public String domain = "";
	public String proxyserver = "";
	public String username = "";
	public String password = "";
	public String authuser = "";
	public String voicemail = "";
	public String phonenumber = "";
	public String prefixtext = "";
	
	public int priority = 0;
	public int nat = 0;
	public int ringtone = 0;
	public int prefix = 0;
	public String displayname = "";
	
	public static final String ID_KEY = "id";
	public static final String PRIORITY_KEY = "priority";
	public static final String RINGTONE_KEY = "ringtone";
	public static final String ENABLENATDETECT_KEY = "enablenatdetect";
	public static final String PREFIX_KEY = "prefix";
	public static final String NEEDREG_KEY = "needreg";
	public static final String TIMEOUT_KEY = "timeout";
	
	public static final String DISPLAYNAME_KEY = "displayname";
	public static final String AUTHUSERNAME_KEY = "authusername";
	public static final String PROXYSERVER_KEY = "proxyserver";
	public static final String DOMAIN_KEY = "domain";
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String VOICEMAIL_KEY = "volcemail";
	public static final String PHONENUMBER_KEY = "phonenumber";
	public static final String PREFIXTEXT_KEY = "prefixtext";
	
	/**
	 * Ordering text that sorts rows by priority, lowest value first; the leading spaces are part
	 * of the constant.
	 */
	public static final String DEFAULT_SORT_ORDER = "  priority ASC";
}
