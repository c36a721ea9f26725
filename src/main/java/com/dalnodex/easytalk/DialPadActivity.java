/*
 * Runs the dial pad and in-call screen of a SIP calling app: it collects a number or e-mail,
 * checks whether it belongs to an EasyTalk user, and places the call through
 * general.getInstance().MakeSipCall. Typed entries go through checkNumOrEmail, which looks first
 * in the local FriendsDB and then at the find-account server, and then through makePhoneCall,
 * which calls startCall to swap the content view to the in-call layout before dialling. Call
 * events arrive at the proc* methods. Those methods, the mhandler message loop (60 s timeout,
 * one-second ticks, deferred dialling) and stopCall share static state: isInCall, timeoutflag,
 * starttime, time, three Timers and the button press counters. stopCall resets all of it and
 * rebuilds the dial pad through initDial, so the activity alternates between the two layouts.
 */
package com.dalnodex.easytalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rallanex.asip.general.general;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DialPadActivity extends Activity {

	private static final String		TAG						= "DialPadActivity";

	/**
	 * The running instance, set in onCreate and cleared in onDestroy; static helpers and
	 * background threads use it as a Context and to post work to the UI thread.
	 */
	public static Activity			dialActivity			= null;

	public static boolean			callsEditable			= false;
	/**
	 * Call history and country prefix database. It is static so that the static getCountryPrefix
	 * can reach it; onCreate replaces it and onDestroy closes it and sets it to null.
	 */
	private static DatabaseManager	calldbM					= null;

	/**
	 * Sound pool shared by key clicks, ringback and busy tone. keyboardListener creates a new pool
	 * each time it runs, so every sample id below belongs to the pool that existed when it was
	 * loaded.
	 */
	public static SoundPool			snd;
	/**
	 * Sample ids returned by SoundPool.load for keys 0 to 9, then star (10) and pound (11); the
	 * clicks for 0 and 1 are also reused by backspace and the action buttons.
	 */
	public static int				hitOkSfx0;
	public static int				hitOkSfx1;
	public static int				hitOkSfx2;
	public static int				hitOkSfx3;
	public static int				hitOkSfx4;
	public static int				hitOkSfx5;
	public static int				hitOkSfx6;
	public static int				hitOkSfx7;
	public static int				hitOkSfx8;
	public static int				hitOkSfx9;
	public static int				hitOkSfx10;
	public static int				hitOkSfx11;
	/**
	 * Loaded by initDial only after keyboardListener has created snd; proRingbackTone and
	 * procTerminatedCall play them.
	 */
	public static int				ringbackvoice;
	public static int				busycallvoice;
	/**
	 * Watches the contacts provider; registered once per instance in onCreate and unregistered in
	 * onDestroy.
	 */
	private ContactObserver			cObserver;

	/**
	 * Name written to the call history row; the makeCall thread or makePhoneCall sets it, and
	 * stopCall resets it to empty.
	 */
	public static String			currentRemoteName		= "";

	LayoutInflater					flater;

	/**
	 * The two inflated layouts: the content view switches between dialpad and makeCall, and
	 * current_view records which one is showing.
	 */
	private static View				dialpad					= null;
	public static View				makeCall				= null;
	private static View				current_view			= null;
	private ViewFlipper				vf;
	private Button					keyboard;

	private ImageView				hideKeyboard;

	private Button					holdButton, muteButton, speakerButton;
	private ImageView				endCallButton;
	private TextView				tv_hold					= null;

	private TextView				tv_mute					= null;

	private TextView				tv_speakeron			= null;
	/**
	 * These in-call views are only looked up in startCall, so the proc handlers and tick messages
	 * that write them depend on startCall having run for the current call.
	 */
	public static TextView			tickTimer				= null;
	public static TextView			tv1;
	public static TextView			callStateText;
	private AudioManager			audioManager;

	/**
	 * Preference file and keys for the last dialled entry (CURRENTNUM) and the last phone number
	 * (CURRENTPHONE); inithistorynum reads them back when the call buttons are pressed on an empty
	 * box.
	 */
	private static final String		historynum				= "historynum";
	private static final String		CURRENTNUM				= "CURRENTNUM";
	private static final String		CURRENTPHONE			= "CURRENTPHONE";

	public static TextView			call_show_all;

	ImageView						logobar;
	ImageView						image;
	Bitmap							photo;

	public EditText					sip_uri_box;

	public Intent					intent					= null;

	/**
	 * Queried by isEasytalkUser with a "num" parameter; the answer is read as JSON with "id" and
	 * "name".
	 */
	private static String			HTTP_FIND_ACCOUNT_URL	= "https://" + Consts.Https.HTTP_SERVER + "/talksrv/ts_find_account.php";

	private static SharedPreferences	preferences = null;
	/**
	 * countryInfo is the stored country text, and countryCodeNum is the digits between its '+' and
	 * ')'. The two prefixes come from the database for that code, and all three drive getfinalNum.
	 * They are static, so they are resolved only once per process.
	 */
	public static String			countryInfo				= "";
	public static String			countryCodeNum			= "";
	public static String			internationalPrefix		= "";
	public static String			longdistancePrefix		= "";

	/**
	 * Click counts for the three in-call toggles; an odd count means the feature is on. stopCall
	 * resets them to 0.
	 */
	private static int				holdPresses				= 0;
	private static int				mutePresses				= 0;
	private static int				speakerPresses			= 0;

	/**
	 * stopCall resets this to 0, and the timeout handler shows its toast only when the value is 1.
	 */
	private static int				rtn						= 0;
	/**
	 * timer repeats the ringback tone, ticktimer drives the call clock every second, and timerout
	 * fires the 60 s no-answer timeout.
	 */
	private static Timer			timer;
	private static Timer			ticktimer;
	private static Timer			timerout;
	public static long				makecallid				= 0;
	public static String			rid						= "";
	public static String			makeCallInfo			= null;
	
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	
	/**
	 * Call start and end in whole seconds of SystemClock.elapsedRealtime(); stopCall sets both
	 * back to 0.
	 */
	private static long				starttime				= 0;

	private static long				endtime					= 0;
	protected ProgressDialog progressDialog = null;
	
	/**
	 * Seconds shown on the call clock; each tick message displays the value and then increments
	 * it.
	 */
	private static long				time					= 0;
	private long					restarttime				= 0;
	
	/**
	 * Values for the bundle's "type" key. MAKE_CALL_FROM_PHONE is a message code for mhandler,
	 * distinct from the 1 (timeout) and 2 (tick) it also handles.
	 */
	public static int				IncomingCall			= 1;
	public static int				MakeCall				= 2;
	private static final int		MAKE_CALL_FROM_PHONE	= 3;
	/**
	 * True once the in-call keypad has been opened, which makes key presses also send DTMF;
	 * initDial sets it back to false.
	 */
	private static boolean			isDtmfkey				= false;
	private static boolean			isSpeakerOn				= false;
	private SharedPreferences sharedPreferences;
	private SharedPreferences sipPreferences;
	/**
	 * Set at the end of startCall and cleared in stopCall; makeCall ignores requests while it is
	 * true.
	 */
	public static boolean			isInCall				= false;
	private static boolean			isEstablished			= false;
	/**
	 * False from startCall until the call connects or stops; the 60 s timeout ends the call only
	 * while it is still false.
	 */
	public static boolean			timeoutflag;
	/**
	 * Accumulates the current call's bundle in startCall and the callid from proRingbackTone;
	 * stopCall clears it.
	 */
	private static Bundle			savedBundle				= new Bundle();
	/**
	 * Set by makePhoneCall before startCall runs; stopCall hangs up through general and refreshes
	 * the balance only when it is set.
	 */
	public static boolean			isPhoneCall				= false;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Publishes the instance, opens the call database, registers the contact observer and
		// builds the dial pad, in that order, because initDial already relies on dialActivity.
		super.onCreate(savedInstanceState);

		Log.i(TAG, "------>onCreate<------");
		
		Log.i(TAG, " onCreate : isInCall = " + isInCall);
		// Must be set before initDial, which reads dialActivity to get the audio service.
		dialActivity = this;

		calldbM = new DatabaseManager(this);
		// cObserver is an instance field, so each new activity instance registers exactly one
		// observer, which onDestroy removes.
		if (cObserver == null) {
			cObserver = new ContactObserver(new Handler(), dialActivity);
			// Before SDK level 5 the contacts editor saves to the older People provider.
			this.getContentResolver().registerContentObserver(Consts.Ints.SDK < 5 ? android.provider.Contacts.People.CONTENT_URI
					: android.provider.ContactsContract.Contacts.CONTENT_URI, true, cObserver);
		}
		initDial();
	}

	/**
	 * Inflates the dial pad, resolves the country prefixes and sets up the
	 * key listeners and sounds.
	 */
	private void initDial() {
		// Called from onCreate and again from stopCall at the end of every call, so each call ends
		// with a freshly inflated dial pad, new key listeners and a new sound pool.
		Log.i(TAG, "------>initDial<------");
		flater = getLayoutInflater();
		dialpad = flater.inflate(R.layout.dialpad, null);
		this.setContentView(dialpad);
		current_view = dialpad;

		// Country data is resolved only while the static code is still empty. After that first
		// success, later rebuilds skip both the preference lookup and the network lookup.
		if (countryCodeNum.equals("")) {
			preferences = getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
			countryInfo = preferences.getString("code", "").toString();

			// If nothing was stored, the code asks an IP-to-country service and caches the answer
			// under "code", so the request happens at most once per install, unless that request
			// returned an empty string.
			if ("".equals(countryInfo) || countryInfo == null) {
				countryInfo = HttpRequest.getCountryCode(this, Consts.Https.IP_TO_COUNTRY_URL);

				preferences.edit().putString("code", countryInfo).commit();
			}
			if (!"".equals(countryInfo) && countryInfo != null) {
				// The stored text must contain ')' after '+'. For example, "name (+44)" gives
				// begin 5 and end 9, and substring(6, 9) yields "44".
				int begin = countryInfo.indexOf("+");
				int end = countryInfo.indexOf(")");
				countryCodeNum = countryInfo.substring(begin + 1, end).trim();
				Log.v(TAG, TAG + ": countryCodeNum = " + countryCodeNum);

				getCountryPrefix(countryCodeNum);
			}
		}
		sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
		sharedPreferences = getSharedPreferences("spSoundSetting", Context.MODE_PRIVATE);
		
		// Every rebuild turns the speakerphone off, so a new call always starts on the earpiece.
		audioManager = (AudioManager) dialActivity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		isSpeakerOn = false;

		NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		ImageView image_add_contact = (ImageView) findViewById(R.id.dial_add_contact);
		ImageView image_call = (ImageView) findViewById(R.id.dial_num_call);
		ImageView image_pstn = (ImageView) findViewById(R.id.dial_num_pstn);

		// The ids 13, 14 and 18 select the add-contact, SIP-call and PSTN-call branches in
		// gestureListener.onTouch and the matching images in touchImage and imageInVisible.
		image_add_contact.setOnTouchListener(new gestureListener(this, image_add_contact, 13));
		image_call.setOnTouchListener(new gestureListener(this, image_call, 14));
		image_pstn.setOnTouchListener(new gestureListener(this, image_pstn, 18));

		isDtmfkey = false;
		// keyboardListener must run before the two loads below, because it is what creates snd.
		keyboardListener();

		ringbackvoice = snd.load(getBaseContext(), R.raw.ringback, 0);
		busycallvoice = snd.load(getBaseContext(), R.raw.busy_short, 0);
	}

	/**
	 * Binds the thirteen key views of whichever layout is showing to gestureListener with ids 0 to
	 * 12, and creates a new sound pool of clicks. It also runs when the in-call keypad opens, so
	 * the in-call layout must use the same view ids as the dial pad.
	 */
	private void keyboardListener() {

		sip_uri_box = (EditText) findViewById(R.id.entry);

		ImageView image_0 = (ImageView) findViewById(R.id.dial_num_0);
		ImageView image_1 = (ImageView) findViewById(R.id.dial_num_1);
		ImageView image_2 = (ImageView) findViewById(R.id.dial_num_2);
		ImageView image_3 = (ImageView) findViewById(R.id.dial_num_3);
		ImageView image_4 = (ImageView) findViewById(R.id.dial_num_4);
		ImageView image_5 = (ImageView) findViewById(R.id.dial_num_5);
		ImageView image_6 = (ImageView) findViewById(R.id.dial_num_6);
		ImageView image_7 = (ImageView) findViewById(R.id.dial_num_7);
		ImageView image_8 = (ImageView) findViewById(R.id.dial_num_8);
		ImageView image_9 = (ImageView) findViewById(R.id.dial_num_9);
		ImageView image_star = (ImageView) findViewById(R.id.dial_num_star);
		ImageView image_pound = (ImageView) findViewById(R.id.dial_num_pound);
		ImageView image_back = (ImageView) findViewById(R.id.backspace);

		// Up to 15 samples can play at once, and they play on the voice-call stream, so click
		// volume follows the call volume.
		snd = new SoundPool(15, AudioManager.STREAM_VOICE_CALL, 0);
		hitOkSfx0 = snd.load(getBaseContext(), R.raw.click0, 0);
		hitOkSfx1 = snd.load(getBaseContext(), R.raw.click1, 0);
		hitOkSfx2 = snd.load(getBaseContext(), R.raw.click2, 0);
		hitOkSfx3 = snd.load(getBaseContext(), R.raw.click3, 0);
		hitOkSfx4 = snd.load(getBaseContext(), R.raw.click4, 0);
		hitOkSfx5 = snd.load(getBaseContext(), R.raw.click5, 0);
		hitOkSfx6 = snd.load(getBaseContext(), R.raw.click6, 0);
		hitOkSfx7 = snd.load(getBaseContext(), R.raw.click7, 0);
		hitOkSfx8 = snd.load(getBaseContext(), R.raw.click8, 0);
		hitOkSfx9 = snd.load(getBaseContext(), R.raw.click9, 0);
		hitOkSfx10 = snd.load(getBaseContext(), R.raw.clickstar, 0);
		hitOkSfx11 = snd.load(getBaseContext(), R.raw.clickpound, 0);

		image_0.setOnTouchListener(new gestureListener(this, image_0, 0));
		image_1.setOnTouchListener(new gestureListener(this, image_1, 1));
		image_2.setOnTouchListener(new gestureListener(this, image_2, 2));
		image_3.setOnTouchListener(new gestureListener(this, image_3, 3));
		image_4.setOnTouchListener(new gestureListener(this, image_4, 4));
		image_5.setOnTouchListener(new gestureListener(this, image_5, 5));
		image_6.setOnTouchListener(new gestureListener(this, image_6, 6));
		image_7.setOnTouchListener(new gestureListener(this, image_7, 7));
		image_8.setOnTouchListener(new gestureListener(this, image_8, 8));
		image_9.setOnTouchListener(new gestureListener(this, image_9, 9));
		image_star.setOnTouchListener(new gestureListener(this, image_star, 10));
		image_pound.setOnTouchListener(new gestureListener(this, image_pound, 11));
		image_back.setOnTouchListener(new gestureListener(this, image_back, 12));
	}

	/**
	 * Resolves the destination off the UI thread with makeCall set to false, so an unknown
	 * destination only gives a toast, never the phone-call offer. On success it opens the
	 * conversation on the Messages tab and closes the new-message screen. The method returns 1 at
	 * once, before the lookup finishes.
	 */
	public int sendSMS(final String remoteID, final String rName, final boolean isRemoteID) {
		AsyncTask<Object, Object, Object> writeMsgTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {

				String[] result = checkNumOrEmail(remoteID, rName, isRemoteID, false);
				if (result == null) {
					// Clearing isSending makes later dialogs from checkNumOrEmail appear on the
					// dial pad again instead of the new-message screen.
					NewMsgActivity.isSending = false;
					return false;
				} else {
					final String num = result[0];
					final String remoteName = result[1];

					dialActivity.runOnUiThread(new Runnable() {
						public void run() {

							Luncher.tabHost.setCurrentTabByTag("Messages");
							((Messages) Messages.messagesActivity).showMsgDetail(-1, num, remoteName, null, null, false);
							if (NewMsgActivity.newMsgActivity != null) {
								NewMsgActivity.newMsgActivity.finish();
							}
						}
					});
					NewMsgActivity.isSending = false;
					return true;
				}
			}
		};

		writeMsgTask.execute();
		return 1;
	}

	/**
	 * Places a SIP call to num. It refuses when there is no internet, when the account is not
	 * registered (regid -1), or when getDest gives an empty URI. Otherwise it shows the in-call
	 * screen, starts the SIP call and writes a history row with duration 0. isET selects whether
	 * num is an EasyTalk id used as is or a phone number normalised by getfinalNum.
	 */
	public void makePhoneCall(String num, boolean isET) {
		Log.v("DialPadActivity", "makePhoneCall() : isET = " + isET);
		int regid = sipPreferences.getInt("regid", -1);
		String sipDisplayName = sipPreferences.getString("displayname", "");
		Log.v("DialPadActivity", "sipDisplayName = " + sipDisplayName);
		Log.i("test", "---------------makePhoneCall regid--------------- = " + regid);
		if (!Start.hasInternet(StartService.context)) {
			Toast.makeText(
					((ContextWrapper) StartService.context).getBaseContext(),
					StartService.context.getString(R.string.Notification_6),
					Toast.LENGTH_SHORT).show();
		} else if (regid == -1) {
			// regid -1 is the same "not registered" marker that makes onResume call
			// StartService.registerSipCall.
			Consts.Methods.showDialog(dialActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_21).toString());
		} else if (regid != -1) {
			// getDest returns "" for any input containing '@', so e-mail addresses cannot be
			// dialled here directly; checkNumOrEmail first turns them into EasyTalk ids.
			String dest = getDest(num, isET);
			if ("".equals(dest)) {
				Consts.Methods.showDialog(dialActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_24).toString() + num);
			} else {
				SharedPreferences gethistory = getSharedPreferences(historynum, Context.MODE_PRIVATE);
				// getPhoneCallInfo gives the contact name, num itself for an unnamed contact, or
				// "" when there is no contact.
				String phoneInfo = getPhoneCallInfo(dialActivity, num);
				// Only phone calls remember the number for the PSTN button and take their display
				// name from here; for EasyTalk calls the makeCall thread has already set
				// currentRemoteName.
				if (!isET) {
					gethistory.edit().putString(CURRENTPHONE, num).commit();
					currentRemoteName = phoneInfo != "" ? phoneInfo : num;
				}
				long ts = System.currentTimeMillis() / 1000;
				// The new call's id is taken as the current row count plus one, before the row is
				// inserted below.
				int callid = calldbM.getCallRows() + 1;

				// startCall reads remoteid into rid, callid into makecallid, phoneInfo into
				// makeCallInfo and type to choose the state text.
				Bundle b = new Bundle();
				b.putString("remoteid", sipDisplayName);
				b.putInt("localid", Luncher.myLocalID);
				b.putInt("ts", (int) ts);
				b.putString("remoteName", dest);
				b.putString("phoneInfo", phoneInfo == "" ? num : phoneInfo);
				b.putLong("callid", callid);
				b.putString("udid", StartService.UDID);
				b.putInt("type", MakeCall);
				isPhoneCall = true;
				// The in-call views that the proc handlers update, such as callStateText and
				// tickTimer, are created here, before the SIP call is placed.
				startCall(b);
				
				// isHungup is cleared before dialling, so that state from the previous call does
				// not carry into this one.
				general.isHungup = false;
				general.getInstance().MakeSipCall(regid, dest);

				ContentValues values = new ContentValues();

				values.put("calllocalid", Luncher.myLocalID);
				values.put("calllocalname", Luncher.myLocalName);
				values.put("callremoteid", num);
				values.put("callremotename", currentRemoteName);
				if (isET) {
					values.put("carrier", "isEasyTalkCall");
				} else {
					values.put("carrier", "isPhoneCall");
				}
				values.put("calltime", Long.toString(ts));
				values.put("callduration", Integer.toString(0));
				values.put("callstatus", Integer.toString(2));
				values.put("calldirection", Integer.toString(1));

				// insertNewCall returns -1 on failure; the call itself goes ahead and the failure
				// is only logged.
				long rc = calldbM.insertNewCall(values);
				if (rc == -1) {
					Log.v("DialPadActivity", "DialPadActivity: makeCall(), insert failed");
				} else {
					Log.v("DialPadActivity", "DialPadActivity: makeCall(), rc = " + rc);
				}
			}
		} else {
			Consts.Methods.showDialog(dialActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_22).toString());
		}
	}

	private String getDest(String num, boolean isET) {
		// For example, an EasyTalk id "1234" gives "sip:1234@" plus PHONE_DOMAIN, while a phone
		// number is first rewritten by getfinalNum into international digits.
		String ip = Consts.Https.PHONE_DOMAIN;
		String dest = "";
		if (!num.contains("@")) {
			dest = "sip:" + (isET ? num : getfinalNum(num)) + "@" + ip;
			Log.v("general", dest);
		}
		return dest;
	}

	/*
	 * Looks up the entered number or e-mail on a background thread and, if it
	 * belongs to an EasyTalk user, places the call on the UI thread.
	 */
	public void makeCall(final String remoteID, final String rName, final boolean isRemoteID) {
		// A second request during a call is dropped silently; isInCall stays true until stopCall.
		if (isInCall) {
			return;
		}

		Log.v("DialPadActivity", "DialPadActivity: remoteID = " + remoteID + "; rName = " + rName + ";isRemoteID = " + isRemoteID);

		// The lookup runs on a plain thread because checkNumOrEmail can block on HTTP. The call
		// itself is posted back to the UI thread, because makePhoneCall replaces the content view.
		new Thread(new Runnable() {
			public void run() {
				String[] result = checkNumOrEmail(remoteID, rName,
						isRemoteID, true);
				if (result != null) {
					final String num = result[0];
					String remoteName = result[1];
					currentRemoteName = remoteName;
					Log.v("DialPadActivity", "DialPadActivity: currentRemoteName = " + currentRemoteName);

					Log.v("DialPadActivity", "DialPadActivity: makeCall(), num = " + num);

					dialActivity.runOnUiThread(new Runnable() {
						public void run() {
							makePhoneCall(num, true);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns {destination, display name}, or null after telling the user why. With isRemoteID
	 * true, remoteID is returned unchanged, with rName as the name and no lookup. Otherwise the
	 * entry goes through these checks in order: non-empty, no spaces, numCheck, then normalisation
	 * and the EasyTalk lookup, which replaces it with the user's id. It may run off the UI thread,
	 * so every UI message is posted with runOnUiThread.
	 */
	public String[] checkNumOrEmail(final String remoteID, final String rName, final boolean isRemoteID, final boolean makeCall) {
		if (Luncher.myLocalID < 0) {
			Log.v("DialPadActivity", "DialPadActivity: makeCall() Please register first !");
			dialActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), getText(R.string.Notification_10).toString(), Toast.LENGTH_LONG).show();
				}
			});
			return null;
		} else if (!Start.hasInternet(dialActivity)) {
			dialActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), getText(R.string.Notification_6).toString(), Toast.LENGTH_SHORT).show();
				}
			});
			return null;
		}

		String num, remoteName = rName;
		if (isRemoteID) {
			if (remoteID == null || "".equals(remoteID)) {
				Log.e("DialPadActivity", "DialPadActivitymakeCall() : remoteID is null");
				return null;
			}
			num = remoteID;
		} else {
			// A caller-supplied remoteID wins over the text box. The typed text is saved as
			// CURRENTNUM, and also as CURRENTPHONE when it is a phone number, before any check, so
			// even a rejected entry is remembered.
			if (remoteID != null && !remoteID.equals("")) {
				num = remoteID;
			} else {
				num = sip_uri_box.getText().toString();
				if (num != null && !num.equals("")) {
					Log.i(TAG, "current phone num is " + num);
					SharedPreferences gethistory = getSharedPreferences(historynum, Context.MODE_PRIVATE);
					gethistory.edit().putString(CURRENTNUM, num).commit();
					if (Consts.Methods.IsPhoneNumber(num)) {
						gethistory.edit().putString(CURRENTPHONE, num).commit();
					}
				}
			}

			if (num == null || num.equals("") || num.length() < 1) {
				dialActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getText(R.string.Notification_11).toString(), Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}

			if (num.contains(" ")) {
				dialActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (NewMsgActivity.isSending) {
							Consts.Methods.showDialog(NewMsgActivity.newMsgActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_2).toString());
						} else {
							Consts.Methods.showDialog(dialActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_2).toString());
						}
					}
				});
				return null;
			}

			if (!numCheck(num)) {
				Log.e("DialPadActivity", "DialPadActivitynumCheck() : Contains illegal characters");
				dialActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getText(R.string.Notification_12).toString(), Toast.LENGTH_LONG).show();
					}
				});
				return null;
			}

			// inputnum keeps the entry as typed, for the not-found toast and the phone-call offer,
			// while num is normalised to international digits for the lookup.
			final String inputnum = num;
			if (num.indexOf("@") == -1) {
				num = DialPadActivity.getfinalNum(num);
				Log.v("DialPadActivity", "DialPadActivity:getfinalNum finalnum = " + num);
			}
			// Check if the destination is in EasyTalk service
			dialActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (NewMsgActivity.isSending) {
						if (NewMsgActivity.newMsgActivity != null) {
							progressDialog = ProgressDialog.show(
									NewMsgActivity.newMsgActivity, null, getText(
											R.string.Notification_2).toString());
						}
					} else {
						progressDialog = ProgressDialog.show(dialActivity,
								null, getText(
										R.string.Notification_2).toString());
					}
				}
			});

			// Blocks on the local database and possibly an HTTP request; a null or empty id in the
			// result means "not an EasyTalk user".
			String[] getFetchResult = isEasytalkUser(num);
			dialActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
			if (getFetchResult[0] == null || "".equals(getFetchResult[0])) {
				if (makeCall) {
					final String sipnum = num;
					// The offer is made only when the normalised entry is a phone number. Choosing
					// Yes redials the number as typed, because makePhoneCall normalises it again
					// through getDest.
					if (Consts.Methods.IsPhoneNumber(sipnum)) {
						dialActivity.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(
										dialActivity)
										.setMessage(
												getText(
														R.string.Attention_23)
														.toString())
										.setNegativeButton(
												"No",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												})
										.setPositiveButton(
												"Yes",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// not an EasyTalk user: call the entered number as a phone call
														makePhoneCall(inputnum, false);
														return;
													}
												}).show();
							}
						});
					}
				}
				// Every not-found case shows this toast, including the ones that also got the
				// phone-call offer.
				dialActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								getText(
										R.string.Notification_13)
										.toString()
										+ inputnum, Toast.LENGTH_LONG)
								.show();
					}
				});
				return null;
			}
			// A hit replaces the typed number or e-mail with the EasyTalk id that makePhoneCall
			// dials.
			num = getFetchResult[0];
			remoteName = getFetchResult[1];
		}
		return new String[] { num, remoteName };
	}

	/**
	 * Static, so it can run before onCreate or after onDestroy; in that case it opens the database
	 * with StartService.context. The returned array must hold the international prefix at index 0
	 * and the long-distance prefix at index 1.
	 */
	public static void getCountryPrefix(String countryCode) {
		Log.v("DialPadActivity", "DialPadActivity: getCountryPrefix()");
		if (calldbM == null) {
			calldbM = new DatabaseManager(StartService.context);
		}
		String[] result = calldbM.getCountryPrefix(countryCode);
		internationalPrefix = result[0];
		longdistancePrefix = result[1];

		Log.v("DialPadActivity", "DialPadActivity: getCountryPrefix(): internationalPrefix = " + internationalPrefix);
		Log.v("DialPadActivity", "DialPadActivity: getCountryPrefix(): longdistancePrefix = " + longdistancePrefix);
	}

	// Check EasyTalk_ID, mainly deal with email or phone presented
	// returns {id, name}; an empty or null id means the destination is not an EasyTalk user
	public static String[] isEasytalkUser(String phoneoremail) {
		// Two-stage lookup: local FriendsDB rows first, then the find-account server. It can
		// return {"", ""} for empty input, {id, name} on a hit, or {null, null} when the server
		// answer cannot be read, so callers must test for both null and "".
		String[] result = new String[2];
		result[0] = ""; // result[0] = "" means DESTINATION is not with
		// EasyTalk_ID
		result[1] = "";

		if ("".equals(phoneoremail)) { // empty input
			Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), empty phoneoremail");
			return result;
		}

		Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), phoneoremail = " + phoneoremail);
		
		// look up the local friends database first
		if(Contacts.db == null)
		{
			Contacts.db = new FriendsDB(dialActivity);
		}

		// Numbers are stored as the address book writes them, so users' numbers are also
		// compared in getfinalNum form.
		Cursor bcur = Contacts.db.query(FriendsDB.keyprojection, "emailorphone = ? OR iseasytalkuser = 1", new String[] { phoneoremail }, null);
		// The selection also returns every EasyTalk user row, so that the loop below can match
		// contacts whose stored number is written in a local format.
		Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), count = " + bcur.getCount());
		boolean found = false;
		// Stops at the first match and leaves the cursor on that row for the column reads below.
		// For example, with country code 44 and long-distance prefix "0", a stored "0201234"
		// normalises to "44201234" and matches that input.
		while (!found && bcur.moveToNext()) {
			String stored = bcur.getString(bcur.getColumnIndex("emailorphone"));
			found = phoneoremail.equals(stored) || (Consts.Methods.IsPhoneNumber(stored) && phoneoremail.equals(getfinalNum(stored)));
		}
		if (found) {
			// A matching row that is not an EasyTalk user falls through to the server lookup, as
			// if nothing had been found locally.
			if (bcur.getInt(bcur.getColumnIndex("iseasytalkuser")) == 1) {
				String myuid = bcur.getString(bcur.getColumnIndex("userid"));
				String rid = bcur.getString(bcur.getColumnIndex("easytalkid"));
				String name = bcur.getString(bcur.getColumnIndex("accountname"));

				// The easytalkid column is preferred, and userid is used when it is empty.
				if (rid == null || "".equals(rid)) {
					result[0] = myuid;
				} else {
					result[0] = rid;
				}
				result[1] = name;
				return result;
			} else {
				bcur.close();
				Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), rid = " + result[0] + " : name = " + result[1]);
			}
		}

		bcur.close();

		// not found locally: ask the server
		String response = null;
		Map<String, String> params = new HashMap<>();
		params.put("num", phoneoremail);
		// On any request error the response stays null; new JSONObject(null) then throws, that
		// exception is caught, and the result becomes {null, null}.
		try {
			response = HttpRequest.sendGetRequest(HTTP_FIND_ACCOUNT_URL, params, "utf-8");
			Log.v("DialPadActivity", "DialPadActivity: Check MMS OR CALL, response = " + response);
		} catch (Exception e) {
			Log.e("DialPadActivity", "DialPadActivity: Check MMS OR CALL error =" + e.getMessage());
		}

		/*
		 * The response JSON holds the easytalk id ("id") and the user name ("name")
		 */
		String rid = null;
		String name = null;
		try {
			// A missing "id" or "name" key also throws, and both fields stay null; an empty name
			// is replaced by the queried value.
			JSONObject data = new JSONObject(response);
			rid = data.getString("id");
			name = data.getString("name");
			Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), rid = " + rid);
			Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), name = " + name);
			if(name == null || "".equals(name)) {
				name = phoneoremail;
			}
		} catch (Exception ex) {
			Log.e("DialPadActivity", "DialPadActivity: isEasytalkUser(), JSON error = " + ex.getMessage());
		}
		result[0] = rid;
		result[1] = name;
		Log.v("DialPadActivity", "DialPadActivity: isEasytalkUser(), rid = " + result[0] + " : name = " + result[1]);

		return result;
	}

	/**
	 * Obtain or fill the input box with historical number
	 */
	void inithistorynum(boolean isPhone) {
		// isPhone picks the last phone number (PSTN button) or the last dialled entry (SIP
		// button); mode 0 is MODE_PRIVATE.
		SharedPreferences gethistory = getSharedPreferences(historynum, 0);
		String num = "";
		if (isPhone) {
			num = gethistory.getString(CURRENTPHONE, "");
		} else {
			num = gethistory.getString(CURRENTNUM, "");
		}
		sip_uri_box.setText(num);
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sip_uri_box.getWindowToken(), 0);
	}

	/**
	 * To check whether the input field is valid: containing "@" means an
	 * email address, otherwise it must be a phone number
	 *
	 * @param str
	 * @return boolean true if the input is a valid email address or phone number
	 */
	public static boolean numCheck(String str) {
		// Any '@' routes the whole string to e-mail validation, and everything else must pass as a
		// phone number; there is no third kind.
		boolean flag = true;
		if (str.indexOf("@") != -1) {
			flag = Consts.Methods.IsEmailAddr(str);
		} else {
			flag = Consts.Methods.IsPhoneNumber(str);
		}
		return flag;
	}

	/**
	 * Rewrites a phone number into international digits without '+', using the static prefixes. It
	 * tries, in order: strip a leading international prefix, replace a leading long-distance
	 * prefix with the country code, drop the first character when a '+' appears, otherwise prepend
	 * the country code and pass the result through strToNums. Input shorter than either prefix is
	 * returned unchanged. When internationalPrefix is empty, the first test always matches and
	 * every input is returned as is.
	 */
	public static String getfinalNum(String num) {
		Log.v("DialPadActivity", "DialPadActivity:getfinalNum num = " + num);
		StringBuilder sbuilder = new StringBuilder(countryCodeNum);
		String finalNum = null;
		// With "00", "0" and code "44": "0044123" becomes "44123", "0123" becomes "44123",
		// "+44123" becomes "44123", and "123" becomes strToNums("44123").
		if (num.length() >= internationalPrefix.length() && num.length() >= longdistancePrefix.length()) {
			int length1 = internationalPrefix.length();
			String str1 = num.substring(0, length1);
			if (str1.equals(internationalPrefix)) {
				finalNum = num.substring(length1);
				num = finalNum;
			} else {
				int length2 = longdistancePrefix.length();
				String str2 = num.substring(0, length2);
				// An empty long-distance prefix (no trunk prefix) must not take "+" numbers.
				if (!"".equals(longdistancePrefix) && str2.equals(longdistancePrefix)) {
					finalNum = num.substring(length2);
					sbuilder.append(finalNum);
					num = sbuilder.toString();
				} else {
					if (num.indexOf("+") != -1) {
						finalNum = num.substring(1);
						num = finalNum;
					} else {
						sbuilder.append(num);
						finalNum = sbuilder.toString();

						finalNum = Consts.Methods.strToNums(finalNum);
						Log.v("DialPadActivity", "finalNum = " + finalNum);
						num = finalNum;
					}
				}
			}
		}

		return num;
	}

	/**
	 * Returns true for an empty string; Character.isDigit also accepts non-ASCII digits.
	 */
	public static boolean isNum(String str) {
		boolean flag = true;
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (!Character.isDigit(c[i])) {
				flag = false;
				break;
			}
		}

		return flag;
	}

	// add contact
	@SuppressLint("NewApi")
	public void addContacts(String phoneoremail) {
		// Opens the system insert-contact screen prefilled with the entry as e-mail or phone. The
		// entry and its kind are left in ContactObserver's static fields so they are available
		// when the contacts provider changes. An entry that is neither kind gets no prefill and
		// leaves isPhone as it was.
		Uri url;
		if (Consts.Ints.SDK < 5)
			url = android.provider.Contacts.People.CONTENT_URI;

		else
			url = android.provider.ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_INSERT);
		intent.setData(url);

		if (Consts.Methods.IsEmailAddr(phoneoremail)) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, phoneoremail);
			ContactObserver.isPhone = false;
		}

		if (Consts.Methods.IsPhoneNumber(phoneoremail)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneoremail);
			ContactObserver.isPhone = true;
		}

		ContactObserver.phoneOrEmail = phoneoremail;
		startActivityForResult(intent, 6);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 6 from addContacts arrives here, and the result is only printed.
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode-->" + requestCode);
		System.out.println("resultCode-->" + resultCode);
		System.out.println("data-->" + data);
	}

	/**
	 * Switch to the in-call page and set up its controls.
	 *
	 * @param b
	 *            call information
	 */
	public void startCall(Bundle b) {
		// Swaps to the in-call layout, then reads the call bundle, chooses the state text from
		// general.getCallState(rid), wires the hold, mute, speaker, keypad and end buttons, and
		// arms the 60 s timeout. With a null bundle, rid and makecallid keep their previous static
		// values, and type defaults to MakeCall. isInCall is set last.
		Log.i(TAG, "DialPadActivity: startCall: isInCall = " + isInCall);
		if (flater == null) {
			flater = getLayoutInflater();
		}
		makeCall = flater.inflate(R.layout.make_call, null);
		this.setContentView(makeCall);
		makeCall.startAnimation(AnimationUtils.loadAnimation(dialActivity, R.anim.slide_come));

		Luncher.calls_current_page = Luncher.CALL_DETAIL;
		((Luncher) Luncher.luncherActivity).Change_Calls_title(Luncher.CALL_DETAIL);

		// Arms the timeout; isTimeOut at the end of this method will stop the call after 60 s
		// unless a connect event or stopCall sets the flag back to true first.
		timeoutflag = false;
		audioManager.setSpeakerphoneOn(false);
		isSpeakerOn = false;

		int type = MakeCall;
		if (b != null) {
			rid = b.getString("remoteid");
			makecallid = b.getLong("callid");
			makeCallInfo = b.getString("phoneInfo");
			type = b.getInt("type");
			Log.v("DialPadActivity", "DialPadActivity: rid = " + rid);
			Log.v("DialPadActivity", "DialPadActivity: callid = " + makecallid);
			Log.v("DialPadActivity", "DialPadActivity: type = " + type);
			// putAll merges into the static bundle, so keys from this call overwrite the old ones
			// while other keys remain until stopCall clears the bundle.
			savedBundle.putAll(b);
		}

		vf = (ViewFlipper) findViewById(R.id.outdial);

		holdButton = (Button) findViewById(R.id.hold);
		muteButton = (Button) findViewById(R.id.mute);
		speakerButton = (Button) findViewById(R.id.speakeron);

		endCallButton = (ImageView) findViewById(R.id.endcall);
		callStateText = (TextView) findViewById(R.id.call_state_info);
		tickTimer = (TextView) findViewById(R.id.tick_timer);
		keyboard = (Button) findViewById(R.id.keyboard);

		hideKeyboard = (ImageView) findViewById(R.id.hidekeypad);

		tv_speakeron = (TextView) findViewById(R.id.tv_speakeron);
		tv_mute = (TextView) findViewById(R.id.tv_mute);
		tv_hold = (TextView) findViewById(R.id.tv_hold);

		if (Locale.getDefault().getLanguage().equals("zh")) {
			hideKeyboard.setBackgroundResource(R.drawable.hiden_keypad_zh);
		}

		int state = general.getCallState(rid);
		Log.i(TAG, TAG + ": state = " + state);

		if (type == IncomingCall) {
			// CallEstablished or isEstablished is shown as connected. For outgoing calls, states
			// before CallOutgoingRinging or CallEnding show the remote-party text, and
			// CallOutgoingRinging or CallConnecting show connecting.
			if (state == general.CallEstablished || isEstablished) {
				callStateText.setText(getText(R.string.Call_Connected));
			} else {
				callStateText.setText(getText(R.string.Call_Connecting));
			}
		} else {
			// For outgoing calls without a display name, the name is looked up by EasyTalk id; the
			// result can be null when no contact matches.
			if (makeCallInfo == null || "".equals(makeCallInfo)) {
				makeCallInfo = getCallInfo(dialActivity, rid);
			}
			if (state < general.CallOutgoingRinging || state == general.CallEnding) {
				callStateText.setText(getText(R.string.Call_RemoteParty));
			}
			if (state == general.CallOutgoingRinging || state == general.CallConnecting) {
				callStateText.setText(getText(R.string.Call_Connecting));
			}

			if (state == general.CallEstablished || isEstablished) {
				callStateText.setText(getText(R.string.Call_Connected));
			}
		}
		// Re-entering an established call resumes the clock from the real start. For example, a
		// starttime of 1000 and a restarttime of 1042 give time 42, which the next tick shows as
		// "00:42".
		if (state == general.CallEstablished || isEstablished) {
			Log.i(TAG, TAG + ": restart Chronometer ");

			restarttime = SystemClock.elapsedRealtime() / 1000;

			time = restarttime - starttime;
			tickTimer.setVisibility(View.VISIBLE);

			timeoutflag = true;
			if (timerout != null) {
				timerout.cancel();
			}
		} else {
			tickTimer.setVisibility(View.INVISIBLE);
		}

		// hold the call
		holdButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// An even count means the feature is off. Each click flips the parity and the
				// image, text colour and audio setting with it. The same applies to mutePresses and
				// speakerPresses.
				if (holdPresses % 2 == 0) {
					holdButton.setBackgroundResource(R.drawable.hold_icon_down);
					tv_hold.setTextColor(Color.BLACK);
					holdPresses++;
					hold_call();
				} else {
					holdButton.setBackgroundResource(R.drawable.hold_icon_normal);
					tv_hold.setTextColor(Color.WHITE);
					holdPresses++;
					unhold_call();
				}
			}
		});

		// mute
		muteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (mutePresses % 2 == 0) {
					muteButton.setBackgroundResource(R.drawable.mute_icon_down);
					tv_mute.setTextColor(Color.BLACK);
					mutePresses++;
					mute_Call();
				} else {
					muteButton.setBackgroundResource(R.drawable.mute_icon_normal);
					tv_mute.setTextColor(Color.WHITE);
					mutePresses++;
					unmute_Call();
				}
			}
		});

		// speakeron
		speakerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (speakerPresses % 2 == 0) {
					speakerButton.setBackgroundResource(R.drawable.speakeron_icon_down);
					speakerphoneOn();
					tv_speakeron.setTextColor(Color.BLACK);
					speakerPresses++;
				} else {
					speakerButton.setBackgroundResource(R.drawable.speakeron_icon_normal);
					unspeakerphoneOn();
					tv_speakeron.setTextColor(Color.WHITE);
					speakerPresses++;
				}
			}
		});

		// Opening the in-call keypad turns on DTMF sending, rebinds the digit keys in this layout
		// (which also creates a new sound pool) and shows flipper child 1; id 17 returns to child
		// 0.
		keyboard.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				isDtmfkey = true;
				keyboardListener();
				vf.setDisplayedChild(1);
			}
		});

		hideKeyboard.setOnTouchListener(new gestureListener(this, hideKeyboard, 17));

		endCallButton.setOnTouchListener(new gestureListener(this, endCallButton, 16));
		isTimeOut(rid, makecallid);
		current_view = makeCall;
		isInCall = true;
	}

	public void isTimeOut(final String rid, final long callid) {
		// A new one-shot Timer per call; its thread only posts message 1 to mhandler, and the UI
		// thread decides there, through timeoutflag, whether to stop the call.
		timerout = new Timer();
		timerout.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.v("DialPadActivity", "isTimeOut : sendMessage(message)");
				Message message = new Message();
				message.what = 1;
				mhandler.sendMessage(message);
			}
		}, 60 * 1000);
	}

	/**
	 * get the name of receiver from callHistory by
	 * remoteid parameter rid : remoteid
	 *
	 * @return String
	 */
	public static String getInfo(String rid) {
		// Returns the first non-empty callremotename among CallHistory rows whose callremoteid
		// equals rid, or rid itself when there is none. It opens and closes its own DatabaseHelper
		// on every call.
		Log.v("DialPadActivity", "DialPadActivity: getInfo from CallHistory where rid = " + rid);
		String[] clms = { "callerid", "calllocalid", "calllocalname", "callremoteid", "callremotename", "calltime", "callduration", "calldirection", "carrier", "callstatus" };
		String rname;
		Cursor myCur;
		DatabaseHelper dbH = new DatabaseHelper(Luncher.luncherActivity);

		String selection = "callremoteid = ?";

		myCur = dbH.getReadableDatabase().query("CallHistory", clms, selection, new String[] { String.valueOf(rid) }, null, null, null);

		while (myCur.getCount() > 0 && myCur.moveToNext()) {
			Log.v("DialPadActivity", "DialPadActivity: getCallInfo(), CallHistory myCur count = " + myCur.getCount());

			rname = myCur.getString(myCur.getColumnIndex("callremotename"));
			Log.v("DialPadActivity", "DialPadActivity: getCallInfo(), CallHistory rid = " + rid + " : name = " + rname);

			if (rname != null && !"".equals(rname)) {
				myCur.close();
				dbH.close();
				return rname;
			}

			else {
				Log.v("DialPadActivity", "DialPadActivity: getCallInfo() : CallHistory has no record about " + rid);
			}
		}
		Log.v("DialPadActivity", "DialPadActivity: getCallInfo() : CallHistory has no record about " + rid);
		myCur.close();
		dbH.close();
		return rid;
	}

	/**
	 * get the name of a contact from the friends database by
	 * userid parameter rid : userid
	 *
	 * @return String
	 */
	public static String getCallInfo(Context context, String rid) {
		// Looks up a contact by EasyTalk id and returns its account name, or its e-mail or phone
		// when the name is empty, or null when no contact matches. It opens and closes its own
		// FriendsDB.
		FriendsDB fdb = new FriendsDB(context);
		Cursor c = fdb.getContactByEasytalkId(rid);
		Log.v("DialPadActivity", "DialPadActivity: getCallInfo() : FriendsDB Cursor = " + c.getCount());
		String emailOrPhone;
		if (c.moveToFirst()) {
			String name = c.getString(c.getColumnIndex("accountname"));
			Log.v("DialPadActivity", "DialPadActivity getCallInfo() : name = " + name);
			if (name != null && !"".equals(name)) {
				emailOrPhone = name;
				c.close();
				fdb.close();
			} else {
				emailOrPhone = c.getString(c.getColumnIndex("emailorphone"));
				Log.d("test", "emailOrPhone=" + emailOrPhone);
				c.close();
				fdb.close();
			}
		} else {
			c.close();
			fdb.close();
			return null;
		}
		return emailOrPhone;
	}

	/**
	 * get the name of a contact from the friends database by
	 * phone number parameter phoneNum : phone number
	 *
	 * @return String
	 */
	public static String getPhoneCallInfo(Context context, String phoneNum) {
		// Uses the shared Contacts.db, creating it if needed, and closes only the cursor. It
		// returns the account name, phoneNum when the contact has no name, or "" when there is no
		// contact; makePhoneCall tests for that "".
		String emailOrPhone;
		
		if(Contacts.db == null)
		{
			Contacts.db = new FriendsDB(context);
		}
		
		Cursor c = Contacts.db.getContactByPhone(phoneNum);
		Log.v("DialPadActivity", "DialPadActivity: getPhoneCallInfo() : FriendsDB Cursor = " + c.getCount());
		if (c.moveToFirst()) {
			String name = c.getString(c.getColumnIndex("accountname"));
			Log.v("DialPadActivity", "DialPadActivity getPhoneCallInfo() : name = " + name);
			if (name != null && !"".equals(name)) {
				emailOrPhone = name;
				c.close();
			} else {
				emailOrPhone = phoneNum;

				Log.d("test", "emailOrPhone=" + emailOrPhone);
				c.close();
			}
		} else {
			c.close();
			emailOrPhone = "";
		}

		return emailOrPhone;
	}

	/**
	 * Hold and mute share the microphone mute setting, so releasing either one turns the
	 * microphone back on regardless of the other; general.isHold and general.isMute carry the two
	 * states separately.
	 */
	protected void hold_call() {
		Log.d("outcall", "hold_call");

		audioManager.setMicrophoneMute(true);
		general.isHold = true;
	}

	protected void unhold_call() {
		Log.d("outcall", "unhold_call");

		audioManager.setMicrophoneMute(false);
		general.isHold = false;
	}

	protected void mute_Call() {
		Log.d("outcall", "mute_Call");

		general.isMute = true;
		audioManager.setMicrophoneMute(true);
	}

	protected void unmute_Call() {
		Log.d("outcall", "unmute_Call");

		general.isMute = false;
		audioManager.setMicrophoneMute(false);
	}

	// speakeron
	protected void speakerphoneOn() {
		// The isSpeakerOn guard makes repeated calls no-ops; both helpers keep that flag in step
		// with the AudioManager setting.
		if (!isSpeakerOn) {
			audioManager.setSpeakerphoneOn(true);
			isSpeakerOn = true;
		}
	}

	protected void unspeakerphoneOn() {
		if (isSpeakerOn) {
			audioManager.setSpeakerphoneOn(false);
			isSpeakerOn = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "------>onPause<------");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "------>onResume<------");
		System.out.println("DialPadActivity------>onResume<------");

		int regid = sipPreferences.getInt("regid", -1);
		Log.v("DialPadActivity", "regid = " + regid);
		if (regid == -1) {
			StartService.registerSipCall();
		}

		AsyncTask<Object, Object, Object> changeContactTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				Luncher.getSipAccountOverage();
				return true;
			}
		};

		changeContactTask.execute();

		if (Luncher.mbpsTimer != null) {
			Luncher.mbpsTimer.cancel();
			Luncher.mbpsTimer = null;
		}
		if (sip_uri_box != null) {
			sip_uri_box.setText(null);
		}

		Message msg = new Message();
		msg.what = MAKE_CALL_FROM_PHONE;
		mhandler.sendMessage(msg);
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is constructed, so it
	 * runs on the main thread; the Timer threads and this activity's own posts all come through
	 * it.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Log.v("DialPadActivity", "timeoutflag = " + timeoutflag);
				// timeoutflag becomes true on connect and in stopCall, so a timeout message that
				// arrives after either of those does nothing.
				if (!timeoutflag) {
					Log.v("DialPadActivity", "DialPadActivity: isTimeOut : The ongoing phone call timeout! + rtn = " + rtn);
					if (rtn == 1) {
						Toast.makeText(dialActivity, "The ongoing phone call timeout!", Toast.LENGTH_LONG).show();
					}
					stopCall();
				}
				break;
			case 2:
				// Each tick shows the current value and then adds one, so the first tick, sent
				// with no delay, shows "00:00".
				tickTimer.setText(formatTime(time));
				time++;
				break;
			case MAKE_CALL_FROM_PHONE:
				makeCallFromPhone();
				break;
			}
		}
	};

	private void makeCallFromPhone() {
		
		// The pending number is cleared before dialling, so a later resume cannot dial it again.
		// While there is no regid, Start.phone is kept and the check repeats every second.
		if (Start.phone != null) {
			int regid = sipPreferences.getInt("regid", -1);
			Log.v("DialPadActivity", "makeCallFromPhone: regid = " + regid);
			if (regid != -1) {
				Log.v("DialPadActivity", "makePhoneCall(num)");
				String numPhone = Start.phone;
				Start.phone = null;
				makePhoneCall(numPhone, false);
			} else {
				// not registered yet: retry in a second, on this thread
				mhandler.sendEmptyMessageDelayed(MAKE_CALL_FROM_PHONE, 1000);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "DialPadActivity: onKeyDown KeyEvent is :" + KeyEvent.KEYCODE_BACK);
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Log.i(TAG, "DialPadActivity: go to Recents");
			Luncher.tabHost.setCurrentTabByTag("Recents");
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("DialPadActivity", "onDestroy()");
		// Unregisters the observer registered in onCreate, closes the shared database and drops
		// the static reference to this instance.
		if(cObserver != null) {
			this.getContentResolver().unregisterContentObserver(cObserver);
		}
		
		if(calldbM != null) {
			calldbM.close();
			calldbM = null;
		}
		dialActivity = null;
	}

	public static NotificationManager NM;

	/**
	 * Tears down any call state and returns to the dial pad. It dismisses the progress dialog,
	 * cancels all timers, disarms the timeout, hangs up through general when isPhoneCall is set,
	 * resets titles, flags, the bundle, audio routing and toggle counters, and finally runs
	 * initDial. Cancelled Timer objects cannot be reused, which is why the next call creates new
	 * ones.
	 */
	public void stopCall() {
		Log.i(TAG, "------>stopCall<------");
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		starttime = 0;
		endtime = 0;
		if (timer != null) {
			timer.cancel();
		}
		if (ticktimer != null) {
			ticktimer.cancel();
		}

		if (Luncher.mbpsTimer != null) {
			Luncher.mbpsTimer.cancel();
			Luncher.mbpsTimer = null;
		}
		rtn = 0;
		// Setting the flag before the timer is cancelled means a timeout message that is already
		// queued is ignored by mhandler.
		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}

		if (isPhoneCall) {
			general.getInstance().HangUp();

			AsyncTask<Object, Object, Object> changeContactTask = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					Luncher.getSipAccountOverage();
					return true;
				}
			};
			changeContactTask.execute();

			isPhoneCall = false;
		}

		currentRemoteName = "";
		Luncher.calls_current_page = Luncher.CALL_MAIN;
		((Luncher) Luncher.luncherActivity).Change_Calls_title(Luncher.CALL_MAIN);
		makeCall = null;
		isInCall = false;
		if (savedBundle != null) {
			savedBundle.clear();
		}
		time = 0;
		isEstablished = false;
		// Saves the voice-call stream level at the moment of hang-up.
		SharedPreferences.Editor SipSettingEditor = sharedPreferences.edit();
		// Record Original Volume
		SipSettingEditor.putInt("callin_volumn", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		SipSettingEditor.commit();
		audioManager.setSpeakerphoneOn(false);
		// hold, mute and speaker start off on the next call
		audioManager.setMicrophoneMute(false);
		general.isHold = general.isMute = false;
		holdPresses = mutePresses = speakerPresses = 0;

		initDial();
	}

	/*
	 * Call established: stop the ringback tone and the timeout, and start the
	 * call timer.
	 */
	public int procEstablishedCall(Message msg) {
		// Must follow startCall, since it writes tickTimer and callStateText. It stops the
		// ringback repetition, resets the clock to 0 and starts one-second ticks with no initial
		// delay. It always returns 1.
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
		Log.v("DialPadActivity", "DialPadActivity: procEstablishedCall(), rid = " + rid);
		Log.v("DialPadActivity", "DialPadActivity: procEstablishedCall(), callid = " + callid);

		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}

		// In seconds
		starttime = SystemClock.elapsedRealtime() / 1000;

		if (timer != null) {
			timer.cancel();
		}
		time = 0;
		ticktimer = new Timer();
		ticktimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				mhandler.sendMessage(message);
			}
		}, 0, 1000);
		tickTimer.setVisibility(View.VISIBLE);
		callStateText.setText(getText(R.string.Call_Connected));
		isEstablished = true;
		Log.v("DialPadActivity", "DialPadActivity: procEstablishedCall(), call starttime = " + starttime);

		return 1;
	}

	public int procTerminatedCall(Message msg) {
		// eventmsg must be non-null, because it is compared with equals. Only the two exact
		// rejection and busy texts switch the label to busy and play the busy tone, and then
		// stopCall returns to the dial pad.
		String rid = msg.getData().getString("rid");
		long callid = msg.getData().getLong("callid");
		String eventmsg = msg.getData().getString("eventmsg");
		Log.v("DialPadActivity", "DialPadActivity: procTerminatedCall(), rid = " + rid);
		Log.v("DialPadActivity", "DialPadActivity: procTerminatedCall(), callid = " + callid);
		Log.v("DialPadActivity", "DialPadActivity: procTerminatedCall(), eventmsg = " + eventmsg);
		Toast.makeText(dialActivity, eventmsg, Toast.LENGTH_SHORT).show();
		if (eventmsg.equals("Remote Peer rejects the call.")) {
			callStateText.setText(getText(R.string.Call_Busy));
			snd.play(busycallvoice, 1, 1, 0, 0, 1);
		} else if (eventmsg.equals("Remote Peer is busy.")) {
			callStateText.setText(getText(R.string.Call_Busy));
			snd.play(busycallvoice, 1, 1, 0, 0, 1);
		}

		// The duration is only logged. If the call never connected, starttime is 0 after the last
		// stopCall, so the logged value is the device uptime in seconds.
		endtime = SystemClock.elapsedRealtime() / 1000;

		long difftime = endtime - starttime;

		stopCall();

		Log.v("DialPadActivity", "DialPadActivity: procTerminatedCall(), call terminated after = " + difftime + " seconds");
		return 1;
	}

	public int proRingbackTone(Message msg) {
		// Starts the ringback tone at once and repeats it every 3 s until procEstablishedCall,
		// proSipCallConnected, stopCall or endCall cancels the timer. The event's callid replaces
		// makecallid and is also saved in savedBundle.
		makecallid = msg.getData().getLong("callid");
		Log.v("DialPadActivity", "DialPadActivity: makecallid = " + makecallid);
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				snd.play(ringbackvoice, 1, 1, 0, 0, 1);
			}
		}, 0, 3000);

		savedBundle.putLong("callid", makecallid);

		return 1;
	}

	public int proCallConnecting(Message msg) {
		callStateText.setText(getText(R.string.Call_Connecting));
		return 1;
	}

	/**
	 * Turns seconds into "HH:MM:SS" and drops the hour field when it is "00". For example, 42
	 * gives "00:00:42" and then "00:42", while 3725 gives "01:02:05".
	 */
	private String formatTime(long calltime) {
		int min, hour, sec;
		hour = (int) calltime / 3600;

		if (hour != 0) {
			min = ((int) calltime % 3600) / 60;
			sec = ((int) calltime % 3600) % 60;
		} else {
			min = (int) calltime / 60;
			sec = (int) calltime % 60;
		}

		String str_hour = formatStr(String.valueOf(hour));
		String str_min = formatStr(String.valueOf(min));
		String str_sec = formatStr(String.valueOf(sec));

		String timeStr = str_hour + ":" + str_min + ":" + str_sec;

		if (timeStr.startsWith("00")) {
			int index = timeStr.indexOf(":");
			timeStr = timeStr.substring(index + 1);
		}

		return timeStr;
	}

	private String formatStr(String str) {
		// Pads only one-character values, so an hour count of 100 or more stays three digits long.
		if (str.length() == 1) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Same connect handling as procEstablishedCall, except that it also takes makecallid from the
	 * event and does not reset time, so the clock continues from its current value.
	 */
	public int proSipCallConnected(Message msg) {
		makecallid = msg.getData().getLong("callid");
		callStateText.setText(getText(R.string.Call_Connected));

		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}

		// In seconds
		starttime = SystemClock.elapsedRealtime() / 1000;

		if (timer != null) {
			timer.cancel();
		}
		ticktimer = new Timer();
		ticktimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				mhandler.sendMessage(message);
			}
		}, 0, 1000);
		tickTimer.setVisibility(View.VISIBLE);
		callStateText.setText(getText(R.string.Call_Connected));
		isEstablished = true;
		Log.v("DialPadActivity", "DialPadActivity: procEstablishedCall(), call starttime = " + starttime);

		return 1;
	}

	/**
	 * Runs when the end-call button is pressed. The ringback timer is cancelled and nulled first,
	 * so no further tone plays, and then stopCall does the hang-up and the reset.
	 */
	public void endCall() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (!isPhoneCall) {
			Log.v("DialPadActivity", "DialPadActivity: P2PLib.getInstance().localEndCall: rid = " + rid + " callid = " + makecallid);
		}

		stopCall();
		timeoutflag = true;
		if (timerout != null) {
			timerout.cancel();
		}
	}

	/**
	 * @class gestureListener to set ImageView listen touching event
	 *
	 */
	class gestureListener extends ClickGestureListener {

		/**
		 * The detector is given this listener, so it calls onDown on a press, and onTouch forwards
		 * every event to it.
		 */
		private GestureDetector gd	= new GestureDetector(this);

		/**
		 * These shadow the activity's call start and end fields of the same names; inside this
		 * class they hold press down and up times in whole seconds for the long press on 0.
		 */
		private long starttime = 0;

		private long endtime = 0;

		private int lastX;
		private int lastY;
		/**
		 * Distance moved since the press, in raw screen pixels. A release only counts as a tap
		 * when both values stay under three quarters of the view's size.
		 */
		private int dx;
		private int dy;
		private ImageView view;
		/**
		 * Button id: 0 to 9 are digits, 10 is star, 11 pound, 12 backspace, 13 add contact, 14 SIP
		 * call, 16 end call, 17 hide keypad and 18 PSTN call.
		 */
		private int no;
		private Context context;

		public gestureListener(Context context, ImageView v, int no) {
			this.gd.setIsLongpressEnabled(true); // set longpressable
			view = v;
			this.context = context;
			this.no = no;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// ACTION_UP restores the resting image and, if the finger stayed close, runs the
			// button's action. ACTION_MOVE tracks the drift and restores the image as soon as it
			// goes too far. Every event is then passed to the gesture detector.
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:

				Log.i("test", "ACTION_UP");
				imageInVisible((ImageView) v, no);
				Log.v("DialPadActivity", "no = " + no);

				if (dx < v.getWidth() * 0.75 && dy < v.getHeight() * 0.75) {
					switch (no) {
					case 0:
							// a long press on 0 in an empty box enters "+"
							endtime = SystemClock.elapsedRealtime() / 1000;
							// Times are whole seconds, so a press from 12.9 s to 13.1 s already
							// counts as 1; "+" is entered only into an empty box, and otherwise a
							// "0" is appended.
							if ((endtime - starttime) >= 1) {
								if (sip_uri_box.getText().toString() == null || sip_uri_box.getText().toString().equals("")) {
									sip_uri_box.append("+");
									snd.play(hitOkSfx0, 1, 1, 0, 0, 1);
									if (isDtmfkey) {
										general.getInstance().SendDtmf("+");
									}
									break;
								}
							}
							sip_uri_box.append("0");
							snd.play(hitOkSfx0, 1, 1, 0, 0, 1);
							if (isDtmfkey) {
								general.getInstance().SendDtmf("0");
							}
							break;

					case 1:
						sip_uri_box.append("1");
						snd.play(hitOkSfx1, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("1");
						}
						break;

					case 2:
						sip_uri_box.append("2");
						snd.play(hitOkSfx2, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("2");
						}
						break;

					case 3:
						sip_uri_box.append("3");
						snd.play(hitOkSfx3, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("3");
						}
						break;

					case 4:
						sip_uri_box.append("4");
						snd.play(hitOkSfx4, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("4");
						}
						break;

					case 5:
						sip_uri_box.append("5");
						snd.play(hitOkSfx5, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("5");
						}
						break;

					case 6:
						sip_uri_box.append("6");
						snd.play(hitOkSfx6, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("6");
						}
						break;

					case 7:
						sip_uri_box.append("7");
						snd.play(hitOkSfx7, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("7");
						}
						break;

					case 8:
						sip_uri_box.append("8");
						snd.play(hitOkSfx8, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("8");
						}
						break;

					case 9:
						sip_uri_box.append("9");
						snd.play(hitOkSfx9, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("9");
						}
						break;

					case 10: // star symbol
						sip_uri_box.append("*");
						snd.play(hitOkSfx10, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("*");
						}
						break;

					case 11:
						sip_uri_box.append("#");
						snd.play(hitOkSfx11, 1, 1, 0, 0, 1);
						if (isDtmfkey) {
							general.getInstance().SendDtmf("#");
						}
						break;

					case 12: // back to delete
						// Deletes the last character and plays the zero click; nothing is sent as
						// DTMF.
						if (sip_uri_box.getText().toString().length() > 0) {
							sip_uri_box.setText(sip_uri_box.getText().toString().substring(0, sip_uri_box.getText().toString().length() - 1));
							snd.play(hitOkSfx0, 1, 1, 0, 0, 1);
							sip_uri_box.clearFocus();
						}
						break;

					case 13: // add_contact

						snd.play(hitOkSfx1, 1, 1, 0, 0, 1); // sound
						// effect
						if (sip_uri_box.getText().toString() == null || "".equals(sip_uri_box.getText().toString())) {
							// display attention window
							Consts.Methods.showDialog(dialActivity, getText(R.string.Attention).toString(), getText(R.string.Attention_1).toString());
						} else {
							Log.v("DialPadActivity", "DialPadActivity: Check Sip_uri_box = " + sip_uri_box.getText().toString());
							// The entry is read and the contact screen is opened from the
							// AsyncTask's background thread.
							AsyncTask<Object, Object, Object> changeContactTask = new AsyncTask<Object, Object, Object>() {
								@Override
								protected Object doInBackground(Object... params) {
									addContacts(sip_uri_box.getText().toString());
									return true;
								}
							};
							changeContactTask.execute();
						}

						break;

					case 14:
						snd.play(hitOkSfx1, 1, 1, 0, 0, 1);

						// An empty box is filled from the last dialled entry. Otherwise makeCall
						// reads the box itself, because it is passed a null remoteID with
						// isRemoteID false.
						if (sip_uri_box.getText().toString() == null || sip_uri_box.getText().toString().equals("")) {
							inithistorynum(false);
							Log.v("DialPadActivity", "DialPadActivity: Check Sip_uri_box = " + sip_uri_box.getText().toString());
						} else {
							// make SIP call
							makeCall(null, null, false);
						}
						break;

					case 16: // end call
						endCall();
						break;

					case 17: // hide keyboard
						vf.setDisplayedChild(0);
						break;

					case 18: // Call with PSTN
						snd.play(hitOkSfx1, 1, 1, 0, 0, 1);
						// An empty box is filled with the last phone number. Otherwise the typed
						// text is dialled as a phone call, skipping the EasyTalk lookup.
						if (sip_uri_box.getText().toString() == null || sip_uri_box.getText().toString().equals("")) {
							inithistorynum(true);
							Log.v("DialPadActivity", "DialPadActivity: Check Sip_uri_box = " + sip_uri_box.getText().toString());
						} else {
							// call the entered number as a phone call
							makePhoneCall(sip_uri_box.getText().toString(), false);
						}
						break;
					}
				}

				break;

			case MotionEvent.ACTION_MOVE:
				// Measured from the press point recorded in onDown.
				dx = Math.abs((int) event.getRawX() - lastX);
				dy = Math.abs((int) event.getRawY() - lastY);
				if (dx > v.getWidth() * 0.75 || dy > v.getHeight() * 0.75) {
					Log.i("test", "Change Image!");
					imageInVisible((ImageView) v, no);
				}
			default:
				break;
			}
			return gd.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent arg0) {
			Log.i("test", "onDown");
			// Shows the pressed image and records the press point and time; returning true lets
			// the detector keep tracking the gesture.
			touchImage(view, no);

			lastX = (int) arg0.getRawX();
			lastY = (int) arg0.getRawY();

			starttime = SystemClock.elapsedRealtime() / 1000;

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			return;

		}
	}

	/**
	 * Function to change the image source to clicked status
	 *
	 * @param ImageView
	 * @param int
	 *            no
	 * @return void
	 */
	public void touchImage(final ImageView v, final int no) {

		// Switches a button to its pressed image on the UI thread; ids with no case, such as 15,
		// leave the image unchanged.
		dialActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.v("DialPadActivity", "DialPadActivity: touchImage");
				switch (no) {
				case 0:
					v.setBackgroundResource(R.drawable.text_0);
					break;
				case 1:
					v.setBackgroundResource(R.drawable.text_1);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.text_2);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.text_3);
					break;
				case 4:
					v.setBackgroundResource(R.drawable.text_4);
					break;
				case 5:
					v.setBackgroundResource(R.drawable.text_5);
					break;
				case 6:
					v.setBackgroundResource(R.drawable.text_6);
					break;
				case 7:
					v.setBackgroundResource(R.drawable.text_7);
					break;
				case 8:
					v.setBackgroundResource(R.drawable.text_8);
					break;
				case 9:
					v.setBackgroundResource(R.drawable.text_9);
					break;
				case 10:
					v.setBackgroundResource(R.drawable.text_star);
					break;
				case 11:
					v.setBackgroundResource(R.drawable.text_pound);
					break;
				case 12:
					v.setBackgroundResource(R.drawable.text_back);
					break;
				case 13:
					v.setBackgroundResource(R.drawable.add_contact);
					break;
				case 14:
					v.setBackgroundResource(R.drawable.sip);
					break;
				case 16:
					v.setBackgroundResource(R.drawable.endcall_down);
					break;
				case 17:
					if (Locale.getDefault().getLanguage().equals("zh")) {
						v.setBackgroundResource(R.drawable.hiden_keypad_down_zh);
					} else {
						v.setBackgroundResource(R.drawable.hiden_keypad_down);
					}
					break;
				case 18:
					v.setBackgroundResource(R.drawable.pstn);
					break;
				default:
					break;

				} // switch
			}
		});
	}

	/**
	 * Function to change the image source to default status
	 *
	 * @param ImageView
	 *            image
	 * @param int
	 *            no
	 * @return void
	 */
	public void imageInVisible(final ImageView v, final int no) {
		// Switches a button back to its resting image on the UI thread, using the same id mapping
		// as touchImage; id 17 picks the zh variant to match the locale.
		dialActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.v("DialPadActivity", "DialPadActivity: imageInVisible");
				switch (no) {
				case 0:
					v.setBackgroundResource(R.drawable.text_0_sleep);
					break;
				case 1:
					v.setBackgroundResource(R.drawable.text_1_sleep);
					break;
				case 2:
					v.setBackgroundResource(R.drawable.text_2_sleep);
					break;
				case 3:
					v.setBackgroundResource(R.drawable.text_3_sleep);
					break;
				case 4:
					v.setBackgroundResource(R.drawable.text_4_sleep);
					break;
				case 5:
					v.setBackgroundResource(R.drawable.text_5_sleep);
					break;
				case 6:
					v.setBackgroundResource(R.drawable.text_6_sleep);
					break;
				case 7:
					v.setBackgroundResource(R.drawable.text_7_sleep);
					break;
				case 8:
					v.setBackgroundResource(R.drawable.text_8_sleep);
					break;
				case 9:
					v.setBackgroundResource(R.drawable.text_9_sleep);
					break;
				case 10:
					v.setBackgroundResource(R.drawable.text_star_sleep);
					break;
				case 11:
					v.setBackgroundResource(R.drawable.text_pound_sleep);
					break;
				case 12:
					v.setBackgroundResource(R.drawable.text_back_sleep);
					break;
				case 13:
					v.setBackgroundResource(R.drawable.add_contact_sleep);
					break;
				case 14:
					v.setBackgroundResource(R.drawable.sip_sleep);
					break;
				case 16:
					v.setBackgroundResource(R.drawable.endcall_normal);
					break;
				case 17:
					if (Locale.getDefault().getLanguage().equals("zh")) {
						v.setBackgroundResource(R.drawable.hiden_keypad_zh);
					} else {
						v.setBackgroundResource(R.drawable.hiden_keypad);
					}

					break;
				case 18:
					v.setBackgroundResource(R.drawable.pstn_sleep);
					break;
				default:
					break;
				}
			}
		});
	}

}
