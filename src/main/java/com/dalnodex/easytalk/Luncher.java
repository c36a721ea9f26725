/*
 * Runs the five-tab main screen (Recents, Contacts, Messages, Calls, Settings) and swaps the
 * window's custom title bar to match the sub-page each tab shows. Most state lives in public
 * static fields, so other code can read or drive the screen. Events arrive as Messages on
 * cbHandler, whose switch sends them to call, text and file handlers; these write the local
 * database and then refresh the visible views. onCreate has to run first: it builds cbHandler,
 * opens the shared database, reads the login state, and then either opens registration or builds
 * the tabs. While ET_stoped is true, the handlers still write data but skip several UI refreshes.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.rallanex.asip.general.RecordRun;
import com.rallanex.asip.general.general;
import com.dalnodex.adapter.MessagesDetailAdapter;
import com.dalnodex.ui.ImageThreadLoader;
import com.dalnodex.ui.ImageThreadLoader.ImageLoadedListener;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for the bottom radio buttons, and it maps each checked button
 * to a tab tag in onCheckedChanged.
 */
public class Luncher extends TabActivity implements OnCheckedChangeListener {
	private static final String TAG = "Luncher";
	private TabHost.TabSpec Recents_Tab;
	private TabHost.TabSpec Contacts_Tab;
	private TabHost.TabSpec Messages_Tab;
	private TabHost.TabSpec Calls_Tab;
	private TabHost.TabSpec Settings_Tab;
	/**
	 * Static so that static handlers such as incomingMessage and setSipBalance can ask which tab
	 * is current. It is set in init and cleared in onDestroy.
	 */
	public static TabHost tabHost;
	private TabWidget tabwidget;
	/**
	 * The window whose FEATURE_CUSTOM_TITLE layout every title method replaces. It is captured in
	 * init, before any title method runs.
	 */
	public static Window  mWin;
	private Intent intent;
	public static Activity luncherActivity;
	/**
	 * Edit-mode toggles for the received list and the trash list. 1 means the title button shows
	 * Done and the list is in edit mode. Each is set back to 0 when its page is left.
	 */
	public static int Messages_Edit = 0;
	public static int Messages_trash_Edit = 0;
	/**The top of all sup-level interfaces*/
	public static View luncherLayout;
	/**ConstantPool*/
	private final String error = "ERROR";
	private final String ok = "OK";
	private final String app = "APP";
	/**The flags for all sup-level interfaces*/
	public static final int SETTING_MAIN   = 0;
	public static final int SETTING_FACEBOOK    = 1;
	public static final int SETTING_SOUND    = 2;
	public static final int SETTING_CARD    = 3;
	public static final int SETTING_HELP   = 4;
	public static final int SETTING_ABOUT   = 5;
	public static final int SETTING_CARD_DETAIL    = 6;
	public static final int SETTING_CARD_EDIT   = 7;
	public static final int SETTING_CARD_ADD   = 8;
	public static final int SETTING_GENERAL_ACCOUNTINFO = 9;
	public static final int SETTING_FACEBOOK_VERIFY = 10;
	public static final int SETTING_ACCOUNTINFO_COUNTRY = 11;
	public static final int SETTING_RECHARGE = 12; //充值
	public static final int SETTING_SIPACCOUNT = 13;
	public static final int SETTING_SIPPWDCHANGE = 14;
	public static final int MESSAGE_MAIN = 0;
	public static final int MESSAGE_CONTENT = 1;
	public static final int MESSAGE_DETAIL = 2;
	public static final int MESSAGE_SEARCH = 3;
	public static final int MESSAGE_TRASH = 4;
	public static final int MESSAGE_CALL = 5;
	public static final int RECENTS_RECEIVED = 0;
	public static final int RECENTS_MISSED = 1;
	public static final int RECENTS_TRASH = 2;
	public static final int RECENTS_CONTENT = 3;
	public static final int RECENTS_SEARCH = 4;
	public static final int TITLE_CONTACTS = 0;
	public static final int TITLE_FAVORITES = 1;
	public static final int TITLE_CONTACTS_DETAIL1 = 2;
	public static final int TITLE_FAVORITES_DETAIL = 3;
	public static final int TITLE_CONTACTS_SEARCH = 4;
	public static final int CALL_MAIN = 0;
	public static final int CALL_CONTENT = 1;
	public static final int CALL_DETAIL = 2;
	public static final int CALL_HISTORY = 3;
	/**
	 * These indexes must follow the order in which init adds the tabs, because onTabChanged
	 * switches on tabHost.getCurrentTab() and not on the tag.
	 */
	public static final int TAB_RECENTS = 0;
	public static final int TAB_CONTACTS = 1;
	public static final int TAB_MESSAGES = 2;
	public static final int TAB_CALLS = 3;
	public static final int TAB_SETTINGS = 4;
	public static final int CALL_OUTGOING = 0;
	public static final int CALL_INCOMING = 1;
	/**The flags for all sub-level activities*/
	public static int settings_current_page = 0;
	public static int messages_current_page = 0;
	public static int calls_current_page = 0;
	/**
	 * Starts at 1 so that the first Contacts visit reaches Change_Contacts_title(1), which shows
	 * the favorites list.
	 */
	public static int contacts_current_page = 1;
	public static int recents_current_page = 0;
	/**
	 * Id of the platform's title container view, found by reflection in init. Every title method
	 * clears that view before installing a new title layout.
	 */
	public static int titleContainerId = 0;
	public static int loadTime;
	public static boolean facebookAccountisLogged = false;
	private static SharedPreferences preferences = null; 
	/**
	 * Login state parsed from the LOG_FLAG preference. The default of -1 equals LOG_FLAG_FAIL, so
	 * an empty preference sends the first launch to registration.
	 */
	public static int flag = -1;
   	public static final int LOG_FLAG_FAIL = -1;
   	public static final int LOG_FLAG_SKIP = 0;
   	public static final int LOG_FLAG_SUCC = 1;
	/**
	 * Balance text cut out of the server reply by getSipAccountOverage. It stays empty until a
	 * reply with '=' arrives. procCalls reads it together with sipError.
	 */
	public static String sipaccountOverage = "";
	public static String sipError = "";
	/**
	 * At most one bandwidth timer runs at a time. procCalls cancels the old one, and the timer
	 * cancels itself once the call detail page is left.
	 */
	public static Timer mbpsTimer = null;
	
	/**
	 * One database manager shared by the activity and the static handlers. onDestroy closes it and
	 * sets it to null, and the static methods then reopen it from StartService.context.
	 */
	private static DatabaseManager dbM = null;
	/**
	 * Built in handleCallBack on the thread that runs onCreate, so handleMessage runs there.
	 * Posters must check it for null, because onDestroy clears it.
	 */
	public static Handler cbHandler = null;
	public static int myLocalID = 0;
	public static String myLocalName = null;
	/**
	 * Remote id of the conversation treated as open, or -1 for none. Incoming messages from it are
	 * stored as read (status 1), and GetNewTotalSMS leaves it out of the badge count. Leaving for
	 * any tab except Messages resets it.
	 */
	private static int curtalkid = -1;
	
	/**the variable that store which layout is onscreen**/
	public static int handlerToWhere = 0;
	/**
	 * Holds one of REGISTER..RESETVERIFYSKIP. The verify back button and displayEasytalkStartError
	 * set it to RESET.
	 */
	public static int isAccountFromResetOrReregister = 1;
	private static boolean isVerifyFromReset = false;
	public static boolean submitDialogToVerify = false;
	public static boolean accountIsValid = true;
	public static int isRegSuccSubmit = 3;
	public static boolean runAppOnEmulator = false;
	
	public static final int REGISTER       = 0;
	public static final int REREGISTER     = 1;
	public static final int RESET          = 2;
	public static final int SUBMITOFREREGISTER = 3;
	public static final int RESETVERIFYSKIP = 4;
	
	public static final int SAME_ALL_ACCOUNTINFO = 0;
	public static final int SAME_ONLY_ACCOUNTINFO = 1;
	public static final int DIFF_ACCOUNTINFO = 2;
	
	public static final int TYPE_REREGISTER = 1;
	public static final int TYPE_SUBMITSUCC = 2;
	public static final int TYPE_SUBMITUNSUCC = 3;
	
	public static String ACTION_CALL_INCOMING = "dalnodex.action.call.incoming";

	public static NotificationManager NM;
	
	public static Context context;
	
	public static Button message_edit;
	
	public static Button message_call_back;
	
	private static TextView message_content_title;
	public static Button message_back;
	
	public static Button message_trash_edit;
	
	public static Button message_trash_back;
	
	public static Button message_search;
	
	public static Button msgSearchCancel;
	
	public static Button message_new;

	public static Button message_call;
	
	private static Button message_trash;
	
	private Button call_received;
	
	private Button call_missed;
	
	private Button trash;
	
	private Button call_back;
	
	private Button call_search;
	
	private Button call_reply;

	private TextView call_content_title;
	
	private Button contact_back;
	
	private TextView contact_content_title;
	
	private Button contacts_all;
	
	private Button contacts_favorite;
	
	private Button contacts_edit;
	
	private Button contacts_search;
	
	private Button favorites_edit;
	
	public static TextView make_call_title;
	
	public static TextView mbps;
	
	public static LinearLayout main_call_title;
	
	public static LinearLayout call_details;
	
	public static TextView sipaccount_overage;
	
	public static TextView call_title_statue;
	
	public static EditText codeInputText;
	
	public static EditText search_edit;
	
	public static EditText msgSearchText;
	
	private static Button settings_back;
	
	private static Button backToAccountInfo;
	
	private static Button backFromCountry;
	
	public static View settingCurrentView;
	
	private static Bitmap cachedImage;
	 
	private static ImageThreadLoader imageLoader;
	
	/**
	 * When true, onStop leaves ET_stoped false, so the app is not treated as stopped. onResume
	 * sets it back to false.
	 */
	public static Boolean onOtherPage = false;
	
	/**
	 * True after onStop while not on another page. incomingMessage, messageResponse and
	 * messagePeerResponse then skip their UI refreshes, and getSipAccountOverage does nothing.
	 */
	public static Boolean ET_stoped = false;
	
	private static final int ADSPACEID = 65770881;
	private static final int PUBLISHERID = 923864593;

	public static TextView TextView;
	
	public static RadioGroup radioGroup;
	
	public  RadioButton rbRecents;	
	
	public RadioButton rbContacts;
	
	public RadioButton rbMessage;

	public RadioButton rbCalls;
	
	public RadioButton rbSettings;
	
	protected GetOffMsgAyn getOffMsg = null;
	
	public static TextView hideCardPrev1;
	public static TextView hideCardPause1;
	public static TextView hideCardName;
	public static TextView hideCardAcess;
	public static final String SAMPLERATE = "SAMPLERATE";
	public static final String OTHERSAMPLERATE = "OTHERSAMPLERATE";
	public static String otherSampleRate;
	public static final String RINGTONE = "RINGTONE";
	public static final String MESSAGES_MODE = "MESSAGES MODE";
	public static final String VIBRATION_MODE = "VIBRATION MODE";
	public static final String RINGING_MODE = "RINGING MODE";
	/**
	 * Startup order matters. The handler comes first, then the database and preferences. The login
	 * flag decides whether to build the tabs, then the local account is loaded, and last come any
	 * incoming call or message in the start intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		luncherActivity = this;
		// Built before anything else so that cbHandler exists for the redraw message posted at the
		// end of onCreate and for events sent during startup.
		handleCallBack();
		NM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		this.checkEmulator();
		Log.v(TAG, "Luncher: onCreate(), runAppOnEmulator = " + runAppOnEmulator);
		
		// dbM is static and outlives this instance, so a new one is opened only on the first start
		// or after onDestroy has cleared it.
		if (dbM == null) {
			dbM = new DatabaseManager(this); /* open or create database */
		}
		preferences = this.getSharedPreferences("REG_STORE",Activity.MODE_PRIVATE); 
		sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", MODE_PRIVATE);
		Log.i("test", "---------------regid--------------- = " + sipPreferences.getInt("regid", -1));
		// An empty or missing LOG_FLAG leaves flag at its current value, which is -1 on a fresh
		// process. A non-numeric value would make parseInt throw.
		String log_flag = preferences.getString("LOG_FLAG", "");
		if ((log_flag != null) && (!"".equals(log_flag))) {
			flag = Integer.parseInt(log_flag);
		}
		
		// This branch finishes the activity and starts registration. Everything below it runs only
		// for the other flag values.
		if(flag == LOG_FLAG_FAIL){
			Log.v(TAG, "LOG_FLAG_FAIL:   go to RegActivity");
			RegActivity.isRegister = true;
			Intent mintent = new Intent(this,RegActivity.class);
			startActivity(mintent);
			finish();
		}else {
			// SKIP and SUCC do the same work. When the upgrade preference is true, the account
			// sync is sent again on each start.
			if(flag == LOG_FLAG_SKIP){
				init();
				// initRadios must follow init, because the radio buttons exist only after init's
				// setContentView.
				initRadios();
				Log.v(TAG, "LOG_FLAG_SKIP:   upgrade2_0To2_1 = " + preferences.getBoolean("upgrade2_0To2_1", false));
				if(preferences.getBoolean("upgrade2_0To2_1", false)){
					DatabaseHelper.sendAddAccSync(preferences);
				}
			}else if(flag == LOG_FLAG_SUCC){
				init();
				initRadios();
				Log.v(TAG, "LOG_FLAG_SUCC:   upgrade2_0To2_1 = " + preferences.getBoolean("upgrade2_0To2_1", false));
				if(preferences.getBoolean("upgrade2_0To2_1", false)){
					DatabaseHelper.sendAddAccSync(preferences);
				}
			}
			// Loaded before the intent is handled, because showMsgDetail below receives myLocalID.
			fetchLocalID();
			Log.v("TEST", "——————加载Luncher页面完成！——————");
			Intent intent = getIntent();
			if(intent !=null){
				if(intent.getBundleExtra("incoming_call") != null){
					// A pending call from the start intent: the Calls tab is shown and the bundle
					// is handed to the dial pad's startCall.
					tabHost.setCurrentTabByTag("Calls");
					((DialPadActivity)DialPadActivity.dialActivity).startCall(intent.getBundleExtra("incoming_call"));
				}
				
				// A tapped message notification: opens the Messages tab and the conversation with
				// the rid and rName extras.
				Boolean isIncomingMsg = intent.getBooleanExtra("incoming_msg", false);
				if(isIncomingMsg)
				{
					tabHost.setCurrentTabByTag("Messages");
					((Messages)Messages.messagesActivity).showMsgDetail(myLocalID, intent.getStringExtra("rid"), intent.getStringExtra("rName"), null, null, false);
				}
			}
			
			/**Start Luncher and close the BackgroundMsgsWindow */
			if(BackgroundMsgsWindow.bgMsgWindow != null)
			{
				BackgroundMsgsWindow.bgMsgWindow.finish();
			}
			
			// Curid -2 asks ReDrawMsgBar to recount unread conversations and keep any open
			// conversation out of the count.
			Message msgredraw = new Message();
			Bundle dataredr = new Bundle();
			dataredr.putInt("type", general.TYPE_REDRAW_MSG);
			dataredr.putInt("Curid", -2);
			msgredraw.setData(dataredr);
			if(cbHandler != null)
			cbHandler.sendMessage(msgredraw);
			Log.v(TAG, "incomingmessage通知重绘icon");
			
			AdView adView = (AdView)findViewById(R.id.adView);
			adView.loadAd(new AdRequest());
		}
	}
	
	private static SharedPreferences sipPreferences;
	/**
	 * Chooses between a fresh registration and an existing one. When needreg is 0, it registers
	 * again with the stored account id. Otherwise it calls registerSipCall only when no regid is
	 * stored (-1). Any other case does nothing. Both preference files are loaded on first use from
	 * StartService.context.
	 */
	public static void getSipRegister(){
		Log.v(TAG, "getSipRegister()");
		if (sipPreferences == null) { sipPreferences = StartService.context.getSharedPreferences("SIP_PREFERENCE_NAME",MODE_PRIVATE);}
		int needreg = sipPreferences.getInt("needreg", 0);
		int regid = sipPreferences.getInt("regid", -1);
		Log.i(TAG, ":needreg = "+needreg);
		Log.i(TAG, ":regid = "+regid);
		if(needreg == 0){
			if(preferences == null){
				preferences = StartService.context.getSharedPreferences("REG_STORE",MODE_PRIVATE);
			}
			// The second argument is an MD5 of the UDID joined with the current milliseconds, so
			// every call passes a different value.
			RegActivity.sipRegister(preferences.getString("accountid", "") , Consts.Methods.getMD5Str(StartService.UDID+System.currentTimeMillis()));
		}else {
			if(regid == -1){
				/**previous registration*/
				StartService.registerSipCall();
			}
		}
	}
	
	/**
	 * Asks the server for the account balance and stores it in sipaccountOverage. Calls are
	 * serialised on the class lock, including the timer retries. An empty reply schedules another
	 * try in one second. Each retry checks again and returns quietly while stopped or while no TCP
	 * session exists.
	 */
	public static void getSipAccountOverage(){
		synchronized (Luncher.class) {
			Log.v(TAG, "getSipAccountOverage()");
			if((!ET_stoped)){
				if (sipPreferences == null) { sipPreferences = StartService.context.getSharedPreferences("SIP_PREFERENCE_NAME",MODE_PRIVATE);}
				int regid = sipPreferences.getInt("regid", -1);
				Log.v(TAG, "getSipAccountOverage(): regid = "+regid);
				// Without a TCP connection and session, this returns and schedules no retry.
				if((!general.tcpConnected) || (general.session == null)){
					Log.i("test", "---something is wrong ---- P2PLib.tcpConnected is : " + general.tcpConnected + " or P2PLib.session is null : " + (general.session == null));
					return;
				}
				String path = Consts.Https.SIP_GET_ACCOUNT_CREDIT;
				Map<String, String> params = new HashMap<String, String>();
				// myLocalID is still 0 until fetchLocalID has run, so the account id is read from
				// the stored preferences instead.
				if(myLocalID == 0){
					if (preferences == null) { preferences = StartService.context.getSharedPreferences("REG_STORE",MODE_PRIVATE);}
					params.put("accountid", preferences.getString("accountid", "-1"));
				}else {
					params.put("accountid", Integer.toString(myLocalID));
				}
				params.put("sessionid", general.session);

				String response;
				try {
					response = HttpRequest.sendHttpsRequest(path,params,"utf-8");
					Log.v(TAG, "response = "+response);
					if((!"".equals(response)) && (response != null)){
						Log.i("test", "---response----" + response);
						if (response.contains("=")) {
							// Drops the last two characters and keeps what follows the first '='.
							// For example, "a=1.2345" becomes "a=1.23" and then "1.23". The index
							// comes from the full string, but the cut keeps that prefix, so the
							// position still holds.
							sipaccountOverage = response.substring(0, response.length() - 2)
							.substring(response.indexOf("=") + 1);
							// The balance message is posted only once the tabs exist. The handler
							// then calls setSipBalance on the UI thread.
							if(tabHost != null){
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putInt("type",general.TYPE_GET_SIP_BALANCE);
								msg.setData(data);
								cbHandler.sendMessage(msg);
							}
						}
					}else {
						Log.i("test", "---There is no response !");
						// An empty reply starts a one-shot retry after 1 second, and this repeats
						// until a reply arrives or a guard above stops it.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								Luncher.getSipAccountOverage();
							}
						}, 1*1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the title bar, the layout and the five tabs, in that order. The tabs are added in
	 * TAB_* order. Then the Calls title is drawn and the Calls tab selected before the tab-change
	 * listener is attached.
	 */
	private void init() {
		/**Set the custom title view */
		customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		if(!customTitleSupported){
			Log.v(TAG, "Luncher: init(), custom title not supported");
		
		}
		setContentView(R.layout.luncher);
		// This is a second, separate inflation of the same layout. The views found below come from
		// the content set on the line above.
		luncherLayout = getLayoutInflater().inflate(R.layout.luncher, null);
		context = getApplicationContext();
		radioGroup = (RadioGroup)findViewById(R.id.main_radio);
		tabHost =  getTabHost();
		tabwidget = tabHost.getTabWidget();
		
		mWin = Luncher.this.getWindow();
		int sdk = Consts.Ints.SDK;
		// Each Intent becomes a tab's content. The tags used here ("Recents" … "Settings") are the
		// ones passed to setCurrentTabByTag elsewhere.
		intent = new Intent(this, Recents.class);
		Recents_Tab = tabHost.newTabSpec("Recents").setIndicator("").setContent(intent);
		/**Add a tab to the TabHost whilst it is running.*/
		tabHost.addTab(Recents_Tab);
		
		intent = new Intent(this, Contacts.class);
		Contacts_Tab = tabHost.newTabSpec("Contacts").setIndicator("").setContent(intent);
		tabHost.addTab(Contacts_Tab);
		
		intent = new Intent(this,Messages.class);
		Messages_Tab = tabHost.newTabSpec("Messages").setIndicator("").setContent(intent);
		tabHost.addTab(Messages_Tab);
		
		intent = new Intent(this, DialPadActivity.class);
		Calls_Tab = tabHost.newTabSpec("Calls").setIndicator("").setContent(intent);
		tabHost.addTab(Calls_Tab);
		
		intent = new Intent(this, Settings.class);
		Settings_Tab = tabHost.newTabSpec("Settings").setIndicator("").setContent(intent);
		tabHost.addTab(Settings_Tab);

		// Looks up the internal title container id by reflection. If the lookup fails, the
		// exception is logged and titleContainerId keeps its previous value.
		try {
			titleContainerId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The listener is attached only after this, so the first switch to Calls draws its title
		// here instead of through onTabChanged.
		procCalls(CALL_MAIN);
		tabHost.setCurrentTabByTag("Calls");
		
		tabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// The id is cleared and then looked up again on every tab change. A failed lookup
				// therefore leaves 0 rather than an old value.
				titleContainerId = 0;
				try {
					titleContainerId = (Integer) Class.forName("com.android.internal.R$id").getField("title_container").get(null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				((ViewGroup)getWindow().findViewById(titleContainerId)).removeAllViews();
				// Any tab change resets the Messages state to its main list, edit mode off and
				// page 1, and hides both search keyboards. The Messages tab therefore always
				// reopens on its main list.
				messages_current_page = MESSAGE_MAIN;
				Messages.MessageEditable = false;
				hideSoftInput(search_edit);
				hideSoftInput(msgSearchText);
				
				Messages.messageCurrentPage = 1;	
				// Leaves favorites edit mode, if it is on, before the next tab is shown.
				if(Favorites_Edit == 1)
				{
					favorites_edit.setText(R.string.Edit);
					favorites_edit.setSelected(false);
					((Contacts)Contacts.contactsActivity).stopEdit();
					Favorites_Edit = 0;
				}
				
				// Each case checks the matching radio button and redraws that tab's remembered
				// title. The Messages case keeps curtalkid so that the open conversation stays
				// excluded from the badge.
				switch (tabHost.getCurrentTab())
				{
				case TAB_RECENTS:
					curtalkid = -1;
					radioGroup.setVisibility(View.VISIBLE);
					rbRecents.setChecked(true);
					Change_Recents_title(RECENTS_RECEIVED);
					break;
				case TAB_CONTACTS:
					curtalkid = -1;
					radioGroup.setVisibility(View.VISIBLE);
					rbContacts.setChecked(true);
					Change_Contacts_title(contacts_current_page);
					break;
				case TAB_MESSAGES:
					rbMessage.setChecked(true);
					Change_Messages_title(messages_current_page);
					break;
				case TAB_CALLS:
					curtalkid = -1;
					radioGroup.setVisibility(View.VISIBLE);
					rbCalls.setChecked(true);
					Change_Calls_title(calls_current_page);
					break;
				case TAB_SETTINGS:
					curtalkid = -1;
					radioGroup.setVisibility(View.VISIBLE);
					rbSettings.setChecked(true);
					Change_Settings_title(settings_current_page);
					break;
				}
			}
		});
	}
	
	/**
	 * Binds the five bottom buttons to onCheckedChanged. Must run after init has set the layout.
	 */
	private void initRadios() {
		rbRecents = (RadioButton)findViewById(R.id.rb_recnets);
		rbContacts=(RadioButton)findViewById(R.id.rb_contacts);
		rbMessage=(RadioButton) findViewById(R.id.rb_messages);
		rbCalls=(RadioButton) findViewById(R.id.rb_calls);
		rbSettings=(RadioButton) findViewById(R.id.rb_settings);
		
		rbRecents.setOnCheckedChangeListener(this);
		rbContacts.setOnCheckedChangeListener(this);
		rbMessage.setOnCheckedChangeListener(this);
		rbCalls.setOnCheckedChangeListener(this);
		rbSettings.setOnCheckedChangeListener(this);
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
			{
				switch(buttonView.getId())
				{
				case R.id.rb_recnets:tabHost.setCurrentTabByTag("Recents");break;
				case R.id.rb_contacts:tabHost.setCurrentTabByTag("Contacts");break;
				case R.id.rb_messages:tabHost.setCurrentTabByTag("Messages");break;
				case R.id.rb_calls:tabHost.setCurrentTabByTag("Calls");break;
				case R.id.rb_settings:tabHost.setCurrentTabByTag("Settings");break;
				}
			}
	}

	@Override
	protected void onResume() {
		System.out.println("Luncher -> onResume()");
		Log.i(TAG, "Luncher -> onResume");
		super.onResume();
		IncomingCallActivity.missCallNum = 0;
		/**back in the foreground: drop the ongoing notification*/
		ET_stoped = false;
		onOtherPage = false;
		Luncher.NM.cancel(331079241);
		loadContactsIntoFriendsDB();
	}

	/**
	 * Imports the phone contacts once, on a background task. LoadTime is set to 1 before the
	 * import runs, so later resumes skip it even if the import did not finish.
	 */
	private void loadContactsIntoFriendsDB(){
		loadTime = preferences.getInt("LoadTime",0);
		String phoneNum = preferences.getString("code", "").toString();
		Log.v(TAG, "loadContactsIntoFriendsDB() : loadTime = "+loadTime);
		if(loadTime == 0){
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected void onPreExecute() {
				}
				
				@Override
				protected Object doInBackground(Object... params) {
					preferences.edit().putInt("LoadTime",1).commit();
						Contacts.contactsIntoDBHandler(Luncher.this);
					loadTime = preferences.getInt("LoadTime",0);
					return true;
				}

				@Override
				protected void onPostExecute(Object result) {
				}}.execute();
		}
			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v("luncher:", "onConfigurationChanged()");

		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int a = getResources().getConfiguration().orientation;
		}

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			System.out.println("Luncher :Configuration.HARDKEYBOARDHIDDEN_NO");
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			System.out.println("Luncher :Configuration.HARDKEYBOARDHIDDEN_YES");
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, " Luncher--->onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, " Luncher--->onStop()");
		
		/**if isn't in other flags's page,put ET_stoped is true,and put it state bar*/
		if(!onOtherPage){
			ET_stoped = true;
		}
		super.onStop();
		
		showNotification(this);
		System.out.println("Luncher:onStop");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, " Luncher--->onDestroy()");
		super.onDestroy();
		if (dbM != null) {
			dbM.close();
			dbM = null;
		}
		luncherActivity = null;
		cbHandler = null;
		tabHost = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "Luncher: onKeyDown KeyEvent is :" + KeyEvent.KEYCODE_BACK);
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(tabHost.getCurrentTab() != TAB_RECENTS){
				tabHost.setCurrentTabByTag("Favorites");
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	/**
	 * Installs the title for settings page i. The card, card edit/add, account info, verify and
	 * country pages return early and set up their own buttons, or none. Every other page falls
	 * through to the shared back button. That button restores the main settings title, calls
	 * Settings.Resume and hides the card keyboards.
	 */
	public void Change_Settings_title(int i)
	{
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		switch (i)
		{
			case SETTING_MAIN:
	
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				break;
			case SETTING_FACEBOOK:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_settings_facebook);
				break;
			case SETTING_SOUND:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_sound);
				break;
			case SETTING_CARD:
				handleCard();
				return;
			case SETTING_HELP:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_settings_help);
				break;
			case SETTING_ABOUT:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_about);
				break;
			
			case SETTING_CARD_DETAIL:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_card_detail);
				break;
			case SETTING_CARD_EDIT:
			case SETTING_CARD_ADD:
				handleEditCard();
				return;
			// For account info, the title container stays empty: it was cleared above and no
			// layout is set.
			case SETTING_GENERAL_ACCOUNTINFO:
				return;
			case SETTING_FACEBOOK_VERIFY:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_codeinput);
				// Back from the verify page: when the verify flow came from a reset, the account
				// state is set to RESET. Then the saved settingCurrentView is shown again under
				// the account info title.
				backToAccountInfo = (Button) luncherActivity
				.findViewById(R.id.button_back_accountInfo);
				backToAccountInfo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(isVerifyFromReset)
						{
							isAccountFromResetOrReregister = RESET;
						}
						Change_Settings_title(Luncher.SETTING_GENERAL_ACCOUNTINFO);
						Settings.settingsActivity.setContentView(settingCurrentView);
					}
				});
	
				return;
			case SETTING_ACCOUNTINFO_COUNTRY:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_country);
				backFromCountry = (Button) luncherActivity.findViewById(R.id.button_backfrom_country);
				backFromCountry.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Change_Settings_title(Luncher.SETTING_GENERAL_ACCOUNTINFO);
						Settings.settingsActivity.setContentView(settingCurrentView);
					}
				});
				return;
			case SETTING_RECHARGE:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_recharge);
				break;
			case SETTING_SIPACCOUNT:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_sipaccount);
				break;
			case SETTING_SIPPWDCHANGE:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings_sippwdchange);
				break;
			default:
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				break;
		}
		settings_back = (Button) luncherActivity
		.findViewById(R.id.button_back_setting);
		settings_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				handleCallCardbackInputHide();
			}
		});
	}
	
	/**
	 * MESSAGE_DETAIL and unknown values fall to the default and show the main messages title.
	 */
	public void Change_Messages_title(int n)
	{
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		switch (n)
		{
		case MESSAGE_MAIN:
			procMessages();
			break;
		case MESSAGE_CONTENT:
			procMessageContent();
			break;
		case MESSAGE_SEARCH:
			procMessageSearch();
			break;
		case MESSAGE_TRASH:
			procMessageTrash();
			break;
		case MESSAGE_CALL:
			procMessageCall();
			break;
		default:
			procMessages();
			break;
		}
	}
	
	/**
	 * Resets all Messages page state to the main list, installs the main title, and names the list
	 * after the received-messages string.
	 */
	private void procMessages()
	{
		Log.v(TAG, "Luncher: procMessages()");
		messages_current_page = MESSAGE_MAIN;	
		Messages_Edit = 0;
		Messages.messageCurrentPage = 1;	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_messages);
		message_edit = (Button) luncherActivity.findViewById(R.id.button_message_edit);
		message_trash = (Button) luncherActivity.findViewById(R.id.button_trash_message);
		message_search=(Button)luncherActivity.findViewById(R.id.button_search_message);
		message_new=(Button)luncherActivity.findViewById(R.id.button_new_message);
		message_edit.setSelected(true);
		
		((Messages)Messages.messagesActivity).msgNavigation(context.getResources().getString(R.string.ReceivedMessages));
		
		// Each button gets its own MessageTitleListener, which picks its action from the clicked
		// view's id.
		message_edit.setOnClickListener(new MessageTitleListener());
		message_trash.setOnClickListener(new MessageTitleListener());
		message_search.setOnClickListener(new MessageTitleListener());
		message_new.setOnClickListener(new MessageTitleListener());
	}
	
	private void procMessageCall()
	{
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_message_call);
		message_call_back = (Button)findViewById(R.id.call_back_messages);
		message_call_back.setOnClickListener(new MessageTitleListener());
	}
	
	private void procMessageTrash()
	{
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_message_trash);
		message_trash_back = (Button)findViewById(R.id.trash_back_messages);
		message_trash_edit = (Button)findViewById(R.id.trash_message_edit);
		message_trash_back.setOnClickListener(new MessageTitleListener());
		message_trash_edit.setOnClickListener(new MessageTitleListener());
	}
	
	private void procMessageSearch()
	{
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_message_search);
		msgSearchCancel = (Button)findViewById(R.id.message_search_cancel_button);
		msgSearchText = (EditText)findViewById(R.id.message_search_edit);
		msgSearchCancel.setOnClickListener(new MessageTitleListener());
		
		// Every text change runs a search with the whole current field text.
		msgSearchText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strMsgSearch = msgSearchText.getText().toString();
				((Messages)Messages.messagesActivity).searchMessage(strMsgSearch);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}			
		});
	}
	
	private void procMessageContent()
	{
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_messages_content);
		message_back = (Button) luncherActivity.findViewById(R.id.button_back_messages);
		message_call = (Button) luncherActivity.findViewById(R.id.button_message_call);
		message_content_title = (TextView) luncherActivity.findViewById(R.id.message_content_title);
		message_back.setOnClickListener(new MessageTitleListener());
		message_call.setOnClickListener(new MessageTitleListener());
	}
	
	/**
	 * Shows the part of the name before the first '@': "user@host" becomes "user". A null or empty
	 * name is shown as it is, and nothing happens before procMessageContent has found the title
	 * view.
	 */
	public void setMsgContentText(String remoteName){
		if(message_content_title != null){
			String realName = remoteName;
			if((remoteName != null)&&(!"".equals(remoteName))){
				realName = remoteName.split("@")[0];
			}
			message_content_title.setText(realName);
		}
	}
	
	/**
	 * Shows the bitmap the loader returns at once, or else the app icon. If the loader later calls
	 * back, that bitmap replaces the icon. A malformed URL is ignored and the icon stays. Either
	 * way Settings.SyncFinish is set back to 0.
	 */
	public static void loadPhoto(Context context,String captchImg,final ImageView iv){
		cachedImage = null;
		imageLoader = new ImageThreadLoader(context);
		try {
			cachedImage = imageLoader.loadImage(captchImg, new ImageLoadedListener(){
				public void imageLoaded(Bitmap imageBitmap) {
					iv.setImageBitmap(imageBitmap);
				}
				});
		} catch (MalformedURLException e) {
		}
		if(cachedImage != null){
			iv.setImageBitmap(cachedImage);
		}else {
			cachedImage = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon);
			iv.setImageBitmap(cachedImage);
		}
		Settings.SyncFinish = 0;
	}
	
	private boolean customTitleSupported;
	/**
	 * Installs the dial title and finds all its views, then fills them in for the main page or the
	 * call detail page. Other values only install the layout.
	 */
	private void procCalls(int i)
	{
		final int j = i;
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_dials);
		make_call_title = (TextView)luncherActivity.findViewById(R.id.make_call_title);
		main_call_title = (LinearLayout)luncherActivity.findViewById(R.id.main_call_title);
		call_details = (LinearLayout)luncherActivity.findViewById(R.id.call_details);
		mbps = (TextView)luncherActivity.findViewById(R.id.mbps);
		sipaccount_overage = (TextView)luncherActivity.findViewById(R.id.sipaccount_overage);
		call_title_statue = (TextView)luncherActivity.findViewById(R.id.call_title_statue);
		String remoteName =  DialPadActivity.currentRemoteName;
		Log.v(TAG, "Luncher: makeCallTitle(), remoteName = " + remoteName);
		switch (j)
		{
			case CALL_MAIN:
				call_details.setVisibility(View.GONE);
				// No SIP registration (regid -1) hides both the balance and the status.
				// sipPreferences must already be loaded, which onCreate does.
				int regid = sipPreferences.getInt("regid", -1);
				if(regid == -1){
					sipaccount_overage.setVisibility(View.GONE);
					call_title_statue.setVisibility(View.GONE);
				}else {
					main_call_title.setVisibility(View.VISIBLE);
					Log.e("test", " procCalls sipError = " + sipError + "; sipaccountOverage = " + sipaccountOverage);
					// A zero or empty balance together with the sipError text "Not enough credit"
					// shows that error in place of the balance. Otherwise an empty balance hides
					// both views, and any other balance is shown with the status label.
					if((sipaccountOverage.equals("0.00") || "".equals(sipaccountOverage)) && sipError.equals("Not enough credit")){
						call_title_statue.setVisibility(View.GONE);
						sipaccount_overage.setText(Html.fromHtml("<span><font color = '#FFFFFF'>" + sipError + "</font><span>"));
					}else {
					if(sipaccountOverage.equals("")){
						call_title_statue.setVisibility(View.GONE);
						sipaccount_overage.setVisibility(View.GONE);
					}else {
						call_title_statue.setVisibility(View.VISIBLE);
						sipaccount_overage.setText(Html.fromHtml("<span><font color = '#FFFFFF'>" + sipaccountOverage + "</font><span>"));
					}
				}
				}
				break;
			case CALL_DETAIL:
				main_call_title.setVisibility(View.GONE);
				make_call_title.setText(remoteName);
				call_details.setVisibility(View.VISIBLE);
				// The byte counter restarts at 0, so the first tick measures only traffic since
				// the detail page opened.
				RecordRun.setMbps(0);
				// Each CALL_DETAIL title cancels the previous timer and starts a new one, first tick
				// at once and then every 3 seconds. It cancels itself on the UI thread once
				// calls_current_page leaves CALL_DETAIL.
				if (mbpsTimer != null)
					mbpsTimer.cancel();
				mbpsTimer = new Timer();
				mbpsTimer.schedule(new TimerTask() {
					int currentKbps = 0;
					@Override
					public void run() {
						Log.v(TAG, "CALL_DETAIL : Timer()");
						if(luncherActivity != null)
						{
							luncherActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									if((calls_current_page != CALL_DETAIL)&&(mbpsTimer != null)){
										mbpsTimer.cancel();
										mbpsTimer = null;
										return;
									}
									// The counter is divided by 1024 and graded in steps of 30.
									// For example, 100000 / 1024 gives 97, which is at least 90,
									// so it shows strength4. With no network the lowest bar is
									// shown.
									currentKbps = RecordRun.getMbps() / 1024;
									Log.v(TAG, "currentKbps = " + currentKbps);
									if(StartService.hasNetwork){
										if(currentKbps >= 120){
											mbps.setBackgroundResource(R.drawable.strength5);
										}else if(currentKbps >= 90){
											mbps.setBackgroundResource(R.drawable.strength4);
										}else if(currentKbps >= 60){
											mbps.setBackgroundResource(R.drawable.strength3);
										}else if(currentKbps >= 30){
											mbps.setBackgroundResource(R.drawable.strength2);
										}else {
											mbps.setBackgroundResource(R.drawable.strength1);
										}
										// The counter restarts after each reading, so every bar
										// reflects about one 3-second window.
										RecordRun.setMbps(0);
									}else {
										mbps.setBackgroundResource(R.drawable.strength1);
									}
								}});
						}
					}}, 0, 3*1000);

				break;
			default:
				break;
		}
	}
	
	/**
	 * Only CALL_DETAIL has its own title. CALL_CONTENT, CALL_HISTORY and unknown values show the
	 * main dial title.
	 */
	public void Change_Calls_title(int n)
	{
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		switch (n)
		{
			case CALL_MAIN:
				procCalls(CALL_MAIN);
				break;
			case CALL_DETAIL:
				procCalls(CALL_DETAIL);
				break;
			default:
				procCalls(CALL_MAIN);
				break;
		}
	}
	
	/**
	 * Installs the Recents title with Received/Missed/Trash buttons and search, and opens the list
	 * for n. Missed selects only its own button. Received and the default select Received but
	 * leave the other buttons as they were.
	 */
	public void recentsTitle(int n){
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_calls);
		call_search=(Button)findViewById(R.id.button_search_calls);
		call_received  = (Button)findViewById(R.id.calls_received);
		call_missed = (Button)findViewById(R.id.calls_missed);
		trash = (Button)findViewById(R.id.button_trash_calls);
		
		switch (n){
		case RECENTS_RECEIVED:
			call_received.setSelected(true);
			((Recents)Recents.recentsActivity).recentsNavigation("Received");
			break;
			
		case RECENTS_MISSED:
			call_received.setSelected(false);
			call_missed.setSelected(true);
			trash.setSelected(false);
			((Recents)Recents.recentsActivity).recentsNavigation("Missed");
			break;
		default:
			call_received.setSelected(true);
			((Recents)Recents.recentsActivity).recentsNavigation("Received");
			break;
		}

		call_search.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Change_Recents_title(RECENTS_SEARCH);
			}});
		
		call_received.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				call_received.setSelected(true);
				call_missed.setSelected(false);
				trash.setSelected(false);
				((Recents)Recents.recentsActivity).recentsNavigation("Received");
			}
		});
		
		call_missed.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				call_received.setSelected(false);
				call_missed.setSelected(true);
				trash.setSelected(false);
				((Recents)Recents.recentsActivity).recentsNavigation("Missed");
			}	
		});
		
		// Trash switches the list but changes no button selection.
		trash.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				((Recents)Recents.recentsActivity).recentsNavigation("Trash");
			}
		});	
	}

	
	/**
	 * Only RECEIVED, CONTENT and SEARCH install a title. MISSED, TRASH and other values leave the
	 * container cleared.
	 */
	public void Change_Recents_title(int n) {
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		switch (n) {
		case RECENTS_RECEIVED: /** main */
			recentsTitle(n);
			break;

		case RECENTS_CONTENT:

			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_calls_content);
			call_back = (Button) luncherActivity.findViewById(R.id.button_back_calls);
			call_reply = (Button) luncherActivity.findViewById(R.id.button_call_reply);
			call_reply.setVisibility(View.GONE);
			call_content_title = (TextView) luncherActivity.findViewById(R.id.call_content_title);
			String remoteName = Recents.currentRemoteName;
			// A null or empty remote name is shown as "Unknown".
			if ((remoteName == null) || ("".equals(remoteName))) {
				call_content_title.setText("Unknown");
			} else {
				call_content_title.setText(remoteName);
			}

			call_back.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Recents.currentRemoteName = "" ;//when the title back clicked ,the currentRemoteName must be cleared.
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					Change_Recents_title(RECENTS_RECEIVED);
					Recents.recentsResume();
				}
			});
			break;

		case RECENTS_SEARCH:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_calls_search);
			Button search_cancel = (Button) findViewById(R.id.search_cancel_button);
			search_edit = (EditText) findViewById(R.id.search_edit_content);
			search_cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					hideSoftInput(search_edit);
					Change_Recents_title(RECENTS_RECEIVED);
				}
			});

			// Searches the history on every change. Unlike the contacts search, this text is not
			// trimmed.
			search_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					String searchName = search_edit.getText().toString();
					((Recents) Recents.recentsActivity).searchHistoryFromName(searchName);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			break;
		}
		
	}

	/**
	 * Installs the contacts title and records which list is shown in contacts_current_page: 1 for
	 * favorites, 0 for all contacts. The value stored is the one that Change_Contacts_title maps
	 * back to the same list when the tab is reopened.
	 */
	private void procContacts(int i)
	{
		Log.v(TAG, "Luncher: procContacts()");
		contacts_current_page = 0;	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_contacts);
		contacts_search = (Button)findViewById(R.id.button_search_contacts);
		contacts_all= (Button)findViewById(R.id.button_all_contacts);
		contacts_favorite= (Button)findViewById(R.id.button_favorite_contacts);
		contacts_edit =(Button)findViewById(R.id.button_edit_contacts);
		
		switch (i)
		{
		case TITLE_CONTACTS:
			contacts_search.setSelected(false);
			contacts_all.setSelected(false);
			contacts_favorite.setSelected(true);	
			contacts_current_page = 1;
			((Contacts)Contacts.contactsActivity).contactsNavigation("favorites");
			break;
		case TITLE_FAVORITES:
			contacts_all.setSelected(true);
			contacts_favorite.setSelected(false);
			contacts_current_page = 0;	
			((Contacts)Contacts.contactsActivity).contactsNavigation("Contacts");
			break;
		default:
			contacts_search.setSelected(false);
			contacts_all.setSelected(false);
			contacts_favorite.setSelected(true);	
			contacts_current_page = 1;
			((Contacts)Contacts.contactsActivity).contactsNavigation("favorites");
			break;
		}

		contacts_all.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				contacts_all.setSelected(true);
				contacts_favorite.setSelected(false);
				contacts_current_page = 0;	
				((Contacts)Contacts.contactsActivity).contactsNavigation("Contacts");
			}
		});
		
		contacts_favorite.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				contacts_all.setSelected(false);
				contacts_favorite.setSelected(true);	
				contacts_current_page = 1;
				((Contacts)Contacts.contactsActivity).contactsNavigation("favorites");
			}
			
		});
		
		contacts_search.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				Change_Contacts_title(TITLE_CONTACTS_SEARCH);
			}
		});
		
		contacts_edit.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				((Contacts)Contacts.contactsActivity).contactsNavigation("Setting");
			}
		});
	}
	
	/**
	 * 1 while the favorites list is in edit mode. onTabChanged ends edit mode and sets this back
	 * to 0 on any tab change.
	 */
	private int Favorites_Edit = 0;
	
	/**
	 * The mapping is crossed on purpose for page memory: TITLE_CONTACTS (0) shows all contacts and
	 * stores 0, and TITLE_FAVORITES (1) shows favorites and stores 1. So passing
	 * contacts_current_page back in restores the same list.
	 */
	public void Change_Contacts_title(int i) {
		Log.v(TAG, "Luncher: Change_Contacts_title(), i = " + i);
		((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
		switch (i) {
		case TITLE_CONTACTS:
			procContacts(TITLE_FAVORITES);
			break;
		case TITLE_FAVORITES:
			procContacts(TITLE_CONTACTS);
			break;
		// The detail back button returns to the all-contacts list and reloads it.
		case TITLE_CONTACTS_DETAIL1:
			contacts_current_page = 2;
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_contacts_detail1);
			contact_back = (Button) luncherActivity.findViewById(R.id.button_back_detail1);
			contact_back.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					procContacts(TITLE_FAVORITES);
					((Contacts)Contacts.contactsActivity).setMainView();
					((Contacts)Contacts.contactsActivity).loadContacts();
				}
			});
			break;
			
		case TITLE_FAVORITES_DETAIL:
			contacts_current_page = TITLE_FAVORITES_DETAIL;
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_favorites_detail);
			Button backFavorites = (Button)findViewById(R.id.button_back_favorites);
			backFavorites.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					contacts_current_page = TITLE_FAVORITES;
					Change_Contacts_title(TITLE_FAVORITES);
				}
			});
			
				
			break;
		case TITLE_CONTACTS_SEARCH:
			mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_contacts_search);
			Button search_cancel = (Button) findViewById(R.id.search_cancel_button);
			search_edit = (EditText) findViewById(R.id.search_edit_content);
			search_cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					hideSoftInput(search_edit);
					Change_Contacts_title(TITLE_CONTACTS);
				}
			});
			//刷新至所有联系人
			if(contacts_current_page == TITLE_FAVORITES){
				((Contacts)Contacts.contactsActivity).setMainView();
				((Contacts)Contacts.contactsActivity).loadContacts();
			}
			search_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String searchName = search_edit.getText().toString().trim();
					((Contacts) Contacts.contactsActivity)
							.searchContactsFromName(searchName);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			break;
		}
		
	}
		
	public void setContactContentText(String title){
		if(contact_content_title != null)
			contact_content_title.setText(title);
	}
	
	/**
	 * Installs the calling-cards title. Add goes to Settings.addCallingCard. Back restores the
	 * main settings title and calls Settings.Resume.
	 */
	private static void handleCard(){
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_settings_card);
		Button card_back = (Button) luncherActivity.findViewById(R.id.button_back_cards);
		Button card_add = (Button) luncherActivity.findViewById(R.id.button_add_cards);
		card_add.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Log.v(TAG, "Luncher: handleCard.card_add.onClick()");
				((Settings) Settings.settingsActivity).addCallingCard();
			}
			
		});
		card_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Log.v(TAG, "Luncher: handleCard(), card_back.onClick");
				((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
			}
			
		});
	}
	
	/**
	 * Used for both editing and adding a card. Done saves the card and back discards the change,
	 * and both restore the main settings title and hide the card keyboards.
	 */
	private static void handleEditCard(){
		mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.xml.title_settings_card_edit);
		Button card_back = (Button) luncherActivity.findViewById(R.id.button_back_card_edit);
		Button card_done = (Button) luncherActivity.findViewById(R.id.button_done_card_edit);
		card_done.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				((Settings) Settings.settingsActivity).saveOneCard();
				handleCallCardbackInputHide();
			}
			
		});
		card_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
				mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				handleCallCardbackInputHide();
			}
			
		});
	}
	
	
	/**
	 * Starts a call to the remote id in values and stores it in call history. It returns 0 without
	 * calling when the target is the local account, and 1 otherwise. remoteID must parse as an
	 * int. A local id of -1 or 0 only shows a warning dialog, and the call still goes ahead.
	 */
	public int initiateCall(ContentValues values) 
	{
		String remoteName = values.getAsString("callremotename");
		String remoteID = values.getAsString("callremoteid");
		int result;
		if (Integer.parseInt(remoteID) == myLocalID)
			result = 0;
		else  
		{
			String localID = Integer.toString(myLocalID);
			if ("-1".equals(localID)||("0".equals(localID))) {
				Log.d(TAG, " your localID  is -1: = " + localID);
				Consts.Methods.showDialog(luncherActivity, getText(R.string.Attention).toString(),
						getText(R.string.Attention_9).toString());
			}	
			String phoneInfo = values.getAsString("callremotename");
			Log.d("test", "phoneInfo : = " + phoneInfo);
			int ts = values.getAsInteger("calltime");
			// The local call id is the current row count plus one. For example, 7 stored calls
			// give callid 8, which is written into values before the insert.
			int callrows = dbM.getCallRows();
			int callid = callrows + 1;
			values.put("callerid", callid);
			String udid = StartService.UDID;

			Log.v(TAG, "Luncher: initiateCall(), remoteID = " + remoteID);
			Log.v(TAG, "Luncher: initiateCall(), localID = " + myLocalID);
			Log.v(TAG, "Luncher: initiateCall(), ts = " + ts);
			Log.v(TAG, "Luncher: initiateCall(), udid = " + udid);
			Log.v(TAG, "Luncher: initiateCall(), callrows = " + callrows);
			Log.v(TAG, "Luncher: initiateCall(), callid = " + callid);

			Log.v(TAG, "Luncher: initiateCall(), P2PLib localMakeCall()");
			Bundle b = new Bundle();
			b.putString("remoteid", remoteID);
			b.putInt("localid", myLocalID);
			b.putInt("ts", ts);
			b.putString("remoteName", remoteName);
			b.putString("phoneInfo", phoneInfo);
			b.putLong("callid", (long) callid);
			b.putString("udid", udid);
			b.putInt("type", DialPadActivity.MakeCall);
			
			((DialPadActivity)DialPadActivity.dialActivity).startCall(b);
			// The row is inserted after startCall has been handed the bundle. A failed insert (-1)
			// is only logged.
			long rc = dbM.insertNewCall(values);
			if (rc == -1) {
				Log.v(TAG, "Luncher: makeCall(), insert failed");
			} else {
				Log.v(TAG, "Luncher: makeCall(), rc = " + rc);
			}
			result = 1;
		}
		return result;
	}

	/**
	 * Returns {remote id, remote name} from the first CallHistory row for this number. With no
	 * such row, it returns DialPadActivity.isEasytalkUser's answer instead. The helper and cursor
	 * are closed on both paths.
	 */
	public String[] checkCallNum(String phoneoremail) {
		Log.v(TAG, ("Luncher: checkCallNum() " + phoneoremail).toString());
		String[] clms = { "callerid", "calllocalid", "calllocalname",
				"callremoteid", "callremotename", "calltime", "callduration",
				"calldirection", "carrier", "callstatus" };
		String[] result = { "", "" };
		final DatabaseHelper dbH = new DatabaseHelper(luncherActivity);
		String selection = "callremoteid = ?";
		String[] selectionArgs = { String.valueOf(phoneoremail) };
		final Cursor myCur = dbH.getReadableDatabase().query("CallHistory",
				clms, selection, selectionArgs, null, null, null);
		if ((myCur == null) || (myCur.getCount() <= 0)) {
			Log.v(TAG,("Luncher: checkCallNum() : CallHistory has no record about " + phoneoremail).toString());
			result = DialPadActivity.isEasytalkUser(phoneoremail);
			if (myCur != null) {
				myCur.close();
			}
			dbH.close();
			return result;
		}
		Log.v(TAG,("Luncher: checkCallNum(), myCur count = " + myCur.getCount()).toString());
		myCur.moveToFirst();
		String rid = myCur.getString(myCur.getColumnIndex("callremoteid"));
		String rname = myCur.getString(myCur.getColumnIndex("callremotename"));

		result[0] = rid;
		result[1] = rname;
		Log.v(TAG,("Luncher: checkCallNum(), rid = " + result[0] + " : name = "+ result[1]).toString());
		myCur.close();
		dbH.close();
		return result;
	}
	
	/**
	 * Stores and sends one outgoing message. It returns 0 when offline or when the body is blank.
	 * Otherwise it returns the detail row id from insertMessageDetail. The conversation summary is
	 * found or created first, then the detail row is inserted, then the message is sent by type.
	 * Last, the summary's text, time and count are updated.
	 */
	public static long sendOneMsg(ContentValues values) 
	{ 
		// Offline sends are rejected with a toast before anything is written.
		if(!Start.hasInternet(StartService.context)) 
		{ 
			Toast.makeText(((ContextWrapper)StartService.context).getBaseContext(), 
					StartService.context.getString(R.string.Notification_6), 
					Toast.LENGTH_SHORT).show(); 
			return 0; 
		} 
  
		long rc = 0;
		String body = values.get("message").toString();
		if ((body == null) || ("".equals(body.trim()))) {
			return rc;
		}
		String localID = values.get("localid").toString();
		String localName = values.get("localname").toString();
		final String remoteID = values.get("remoteid").toString();
		String remoteName = null;
		if((values.get("remotename") != null)){
			remoteName = values.get("remotename").toString();
		}
		final int lmsgid = values.getAsInteger("messageid");

		Log.v(TAG,("Luncher: sendOneMsg(), localID = " + localID).toString());
		Log.v(TAG,("Luncher: sendOneMsg(), localName = " + localName).toString());
		Log.v(TAG,("Luncher: sendOneMsg(), remoteID = " + remoteID).toString());
		Log.v(TAG,("Luncher: sendOneMsg(), remoteName = " + remoteName).toString());
		Log.v(TAG, "Luncher: sendOneMsg(), lmsgid = " + lmsgid);

		int mid = 0;
		int total = 0;
		/** 1) Lookup or create summary entry for this message **/
		String[] from = { "_id", "localid", "localname", "remoteid",
				"remotename", "message", "total", "isreceived", "status",
				"datetime(timestamp, 'unixepoch', 'localtime')" };
		// May run after onDestroy has closed the shared manager, so it is reopened here.
		if(dbM == null){
			dbM = new DatabaseManager(StartService.context); /**open or create database */
		}
		Cursor myCur = dbM.getMessage(from, remoteID);
		// A new conversation gets a summary with total 0, which is read back for its _id (column
		// 0). The total++ below then makes it 1.
		if ((myCur == null) || (myCur.getCount() < 1)) {
			Log.v(TAG, "Luncher: sendOneMsgl(), no summary for remoteID = "
					+ remoteID);
			ContentValues msgValues = new ContentValues();
			long ts = System.currentTimeMillis() / 1000;
			msgValues.put("localname", localName);
			msgValues.put("localid", localID);
			msgValues.put("remotename", remoteName);
			msgValues.put("remoteid", remoteID);
			msgValues.put("message", body);
			msgValues.put("timestamp", Long.toString(ts));
			msgValues.put("total", Integer.toString(total));
			msgValues.put("status", Integer.toString(1));
			msgValues.put("isreceived", Integer.toString(0));
			dbM.insertNewMessage(msgValues);

			if (myCur != null) {
				myCur.close();
			}
			myCur = dbM.getMessage(from, remoteID);
			myCur.moveToFirst();
			mid = myCur.getInt(0);
		} else {
			myCur.moveToFirst();
			mid = myCur.getInt(0);
			// Column 6 of the projection is "total".
			total = myCur.getInt(6);
		}
		myCur.close();

		/** 2) Insert message details **/
		rc = dbM.insertMessageDetail(values);
		Log.v(TAG, "Luncher: sendOneMsg(), insertMessageDetail rc = " + rc);
		
		int ts = values.getAsInteger("timestamp");
		final short type = values.getAsShort("type");

		Log.v(TAG, ("Luncher: sendOneMsg(), remoteID = " + remoteID).toString());
		Log.v(TAG, "Luncher: sendOneMsg(), lmsgid = " + lmsgid);
		Log.v(TAG, "Luncher: sendOneMsg(), ts = " + ts);
		Log.v(TAG, ("Luncher: sendOneMsg(), msg body = " + body).toString());
		Log.v(TAG, "Luncher: sendOneMsg(), msg type = " + type);
		// Type 5 goes to a phone number over HTTP on a background task. Types 0 and 4 go through
		// the packet layer. Every other type is treated as a file upload.
		if(type == 5){ // send msg to phone
			ProgressDialog pd = ProgressDialog.show(luncherActivity, null,luncherActivity.getText(R.string.sending).toString());
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					((Luncher)luncherActivity).sendPhoneMsg(remoteID, body, String.valueOf(lmsgid));
					pd.dismiss();
						return true;
					}}.execute();
			
		}else if((type == 0)  || (type == 4)){
			int rtn = com.dalnodex.easytalk.packets.Message.SendMsg(remoteID, type, lmsgid, ts, body); 
			Log.v(TAG, "Luncher: sendOneMsg(), P2PLib SendMsg rtn = "+ rtn);
		}else { // send file msg 
			System.out.println("sendonemsg lmsgid = " +lmsgid);
			Map<String, String> param = new HashMap<String, String>();
			String fName = body;
			// The upload name starts at the first '%', inclusive. For example, "abc%pic.jpg"
			// becomes "%pic.jpg". A body without '%' is used whole.
			if(body.indexOf("%") != -1){
				fName = body.substring(body.indexOf("%")); 
			}
			param.put("filename", fName);
			param.put("sessionkey",general.session);
			System.out.println("file update -->start!");
			System.out.println("file name = " +fName);
			System.out.println("lmid = " +lmsgid);
			MessagesDetailAdapter.httpRequest = new HttpRequest(true,
					MessagesDetailAdapter.HTTP_FILE_UPLOAD_URL, param, fName,
					"utf-8", remoteID, lmsgid, type, String.valueOf(ts));
			MessagesDetailAdapter.httpRequest.execute();
		}
		/**3) Update message summary **/
		ContentValues vals = new ContentValues();
		// The summary counts this message. For example, an existing total of 4 is stored as 5,
		// along with this body and timestamp.
		total++;
		vals.put("message", body);
		vals.put("timestamp", values.get("timestamp").toString());
		vals.put("total", Integer.toString(total));
		vals.put("status", Integer.toString(1));
		int rtn = dbM.updateMessage(mid, vals);

		Log.v(TAG, "Luncher: sendOneMsg(), updateMessage rtn = " + rtn);

		return rc;
	}

	/**
	 * Posts the text to the SMS endpoint from the calling, non-UI thread, then shows a dialog on
	 * the UI thread. The reply "OK" shows the ok text and "APP" the app text. "ERROR" and any
	 * other reply show the error text. Exceptions are only printed.
	 */
	private void sendPhoneMsg(final String num,final String text, final String lmsgid) {
		Log.v(TAG, "sendPhoneMsg () : num = "+num+", text = "+text);
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionkey", general.session);
		params.put("num",num);
		params.put("text", text );
		params.put("localmsgid", lmsgid );
		try {
			final String response = HttpRequest.sendSMStoPhone(params, "https://sms.voip.example/talksrv/ts_sms_text.php", "utf-8");
			Log.v(TAG, "response = "+ response);
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(response.equals(ok))
						Consts.Methods.showDialog(Luncher.this, getResources().getString(R.string.Notification),
								getResources().getString(R.string.ok));
					else if(response.equals(app))
						Consts.Methods.showDialog(Luncher.this,getResources().getString(R.string.Notification),
								getResources().getString(R.string.app));
					else if(response.equals(error))
						Consts.Methods.showDialog(Luncher.this, getResources().getString(R.string.Notification),
								getResources().getString(R.string.error));
					else
						Consts.Methods.showDialog(Luncher.this, getResources().getString(R.string.Notification),
								getResources().getString(R.string.error));
				}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the account id and display name from the REG_STORE preferences. A missing id gives -1,
	 * and an id that is not numeric makes parseInt throw.
	 */
	public static void fetchLocalID() 
	{
		if (preferences == null) {
			preferences = StartService.context.getSharedPreferences("REG_STORE", Activity.MODE_PRIVATE);
		}
		myLocalID = Integer.parseInt(preferences.getString("accountid", "-1"));
		myLocalName = preferences.getString("displayname", "");
		String phoneNumber = preferences.getString("phone_email", "");
		Log.v(TAG, ("Luncher: fetchLocalID(), myLocalID = " + myLocalID).toString());
		Log.v(TAG, ("Luncher: fetchLocalID(), displayName = " + myLocalName).toString());
		Log.v(TAG, ("Luncher: fetchLocalID(), phoneNumber = " + phoneNumber).toString());
	}
	/**
	 * Opens the incoming-call screen from the application context with the call bundle.
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
	 */
	public int incomingCall(android.os.Message msg) {		
		Bundle b = msg.getData();
		
		Context appContext =  StartService.context;
		Intent intent = new Intent(ACTION_CALL_INCOMING).setClass(appContext, IncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("bundle", b);
		appContext.startActivity(intent);
		return 1;
	}

	/**
	 * Posts the ongoing notification that cannot be swiped away. Tapping it reopens Luncher with
	 * SINGLE_TOP, and the same id is cancelled in onResume.
	 */
	public static void showNotification(Activity activity){
		Intent intent = new Intent(activity,Luncher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pdIntent= PendingIntent.getActivity(activity,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification(R.drawable.icon,activity.getText(R.string.notice1), System.currentTimeMillis());
		noti.setLatestEventInfo(activity, activity.getText(R.string.app_name), activity.getText(R.string.notice2), pdIntent);
		noti.flags = Notification.FLAG_NO_CLEAR;     
		// NM is set by onCreate; a process where Luncher has not run yet has none.
		if (NM == null)
			NM = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
    	NM.notify(331079241,noti);
	}
	
	/**
	 * Adds the remote party of a call to the friends database as an app user. The remote id fills
	 * both id fields, and the display name fills the name and contact fields. It does nothing when
	 * the name is null or empty, and a failed insert is only logged.
	 */
	public void insertToFriendsDB(ContentValues values)
	{
		Log.v(TAG, "Luncher: insertToFriendsDB()...");
		String displayName = values.getAsString("callremotename");
		if((displayName == null)||("".equals(displayName))){
			Log.v(TAG, "Luncher :insertToFriendsDB(), empty display name");
			return;
		}
		if (Contacts.db == null) {
			Contacts.db = new FriendsDB(luncherActivity);
		}
		FacebookAccount facebook = new FacebookAccount();
		String remoteID = values.getAsString("callremoteid");
		facebook.userid = remoteID;
		facebook.easytalkid = remoteID;
		facebook.accountname = displayName;
		facebook.firstname = displayName;
		facebook.iseasytalkuser = 1;
		facebook.emailorphone = displayName;
		
		Log.v(TAG, "Luncher :insertToFriendsDB() .userid: "+ facebook.userid);
		Log.v(TAG, "Luncher :insertToFriendsDB() .accountname: "+ facebook.accountname);
		Log.v(TAG, "Luncher :insertToFriendsDB() friendsDB  .firstname: "+ facebook.firstname);
		
		if ((Contacts.db.insertByEasyTalkID(facebook) == -1)) {
				Log.v(TAG, "Luncher :insertToFriendsDB()  insert fails for userid = "
						+ facebook.userid);
		}
	}
	
	/**
	 * Forwarded only while an outgoing call screen exists (makeCall not null). Always returns 1.
	 */
	private int callEstablished(android.os.Message msg){
		Bundle b = msg.getData();
		String rid = b.getString("rid");
		long callid = b.getLong("callid");
		
		Log.v(TAG, "Luncher: callEstablished(), rid = " + rid);
		Log.v(TAG, "Luncher: callEstablished(), callid = " + callid);
		if(DialPadActivity.makeCall != null){
			((DialPadActivity)DialPadActivity.dialActivity).procEstablishedCall(msg);
		}
		return 1;
	}
	
	/**
	 * Sends a hang-up to the right screen. For an incoming call (direction 1), the incoming call
	 * screen takes it if open, or else the dial pad if it has a call. For an outgoing call, only
	 * the dial pad takes it. Always returns 1.
	 */
	public static int callTerminated(android.os.Message msg){
		Bundle b = msg.getData();
		String rid = b.getString("rid");
		long callid = b.getLong("callid");
		String eventmsg = b.getString("eventmsg");
		int callDirection = b.getInt("callDirection");
		
		Log.v(TAG, "Luncher: callTerminated(), rid = " + rid);
		Log.v(TAG, "Luncher: callTerminated(), callid = " + callid);
		Log.v(TAG, "Luncher: callTerminated(), eventmsg = " + eventmsg);
		Log.v(TAG, "Luncher: callTerminated(), callDirection = " + callDirection);
		if(callDirection == 1){
			/**call in*/
			if(IncomingCallActivity.curActivity != null){
				((IncomingCallActivity)IncomingCallActivity.curActivity).procTerminatedCall(msg);
			}
			else if (DialPadActivity.makeCall != null) {
				((DialPadActivity) DialPadActivity.dialActivity).procTerminatedCall(msg);
			}
			else
			if(IncomingCallActivity.curActivity == null && DialPadActivity.makeCall == null)
			{
				Log.v(TAG, "Luncher: IncomingCallActivity.curActivity = null  And DialPadActivity.makeCall = null");
			}
		}else {
			/**call out*/
			if(DialPadActivity.makeCall != null){
				((DialPadActivity)DialPadActivity.dialActivity).procTerminatedCall(msg);
			}
		}
		return 1;
	}

	/**
	 * Replaces the call row's local id lcid with the server callid, using a short-lived database
	 * manager. On an outgoing call (direction 0), it also starts the ringback. Returns the number
	 * of rows updated.
	 */
	private int callResponse(android.os.Message msg) {
		Bundle b = msg.getData();
		String rid = b.getString("rid");
		long callid = b.getLong("callid");
		long lcid = b.getLong("lcid");
		int callDirection = b.getInt("callDirection");
		
		int proxyip = b.getInt("pip");
		short proxyport = b.getShort("pport");
		
		Log.v(TAG, "Luncher: callResponse(), rid = " + rid);
		Log.v(TAG, "Luncher: callResponse(), callid = " + callid);
		Log.v(TAG, "Luncher: callResponse(), lcid = " + lcid);
		Log.v(TAG, "Luncher: callResponse(), proxy ip = " +proxyip);
		Log.v(TAG, "Luncher: callResponse(), proxy port = " +proxyport);

		ContentValues values = new ContentValues();
		values.put("callerid", callid);
		DatabaseManager dbm = new DatabaseManager(luncherActivity);
		int updated = dbm.updateCallId(values, lcid);
		
		dbm.close();
		if(callDirection == 0){
		if(DialPadActivity.makeCall != null)
			((DialPadActivity)DialPadActivity.dialActivity).proRingbackTone(msg);
		}
		return updated;
	}
	/**
	 * Forwarded only while the dial pad has a call. Always returns 1.
	 */
	private int callConnecting(android.os.Message msg) {
		if(DialPadActivity.makeCall != null)
			((DialPadActivity)DialPadActivity.dialActivity).proCallConnecting(msg);
		return 1;
	}
	
	/**
	 * Stores one received message and refreshes the views. The summary row for the sender is
	 * created (total 1) or updated (total + 1). Then a detail row is inserted, the badge redraw is
	 * posted, and the open Messages views are refreshed. It always returns 1, so the handler plays
	 * the message ring for every call.
	 */
	public static int incomingMessage(android.os.Message msg) {
		System.out.println("Luncher-> incomingMessage()");
		Bundle b = msg.getData();
		int type = b.getShort("msgtype");
		long msgid = b.getLong("msgid");
		String rid = b.getString("rid");
		String body = b.getString("msg");
		String remoteName = b.getString("dname");
		int ts = b.getInt("ts");
		if (dbM == null) {
			dbM = new DatabaseManager(StartService.context);
		}
		String localID = Integer.toString(myLocalID);
		String localName = myLocalName;

		Log.v(TAG, ("Luncher: incomingMessage(), rid = " + rid).toString());
		Log.v(TAG, "Luncher: incomingMessage(), msgid = " + msgid);
		Log.v(TAG, ("Luncher: incomingMessage(), msg body = " + body).toString());
		Log.v(TAG, "Luncher: incomingMessage(), ts = " + ts);
		Log.v(TAG, "Luncher: incomingMessage(), type = " + type);
		// A non-text type whose body has no '&' is only logged and is still stored.
		if(type != 0)
		{
			if(body.indexOf("&") == -1){
				System.out.println("message type error");
			}
		}
		/** 1) Lookup or create summary entry for this message **/
		String[] from = { "_id", "localid", "localname", "remoteid","remotename", "message", "total", "isreceived", "status","datetime(timestamp, 'unixepoch', 'localtime')" };
		int mid = 0;
		int total = 0;
		Cursor myCur = dbM.getMessage(from, rid);
		if ((myCur == null) || (myCur.getCount() < 1)) {
			Log.v(TAG,("Luncher: incomingMessage(), no summary for " + "remoteID = " + rid).toString());
			/**_id,localid,localname,remoteid,remotename,message,timestamp,isreceived,status**/
			ContentValues newMsgValues = new ContentValues();
			newMsgValues.put("localid", localID);
			newMsgValues.put("localname", (localName == null)?"Me":localName);
			newMsgValues.put("remoteid", rid);
			newMsgValues.put("remotename", remoteName);
			
			newMsgValues.put("message", body);
			newMsgValues.put("total", 1);
			newMsgValues.put("timestamp", Long.toString(ts));
			newMsgValues.put("isreceived",Integer.toString(0));/**not send*/
			
			// rid must be numeric. A message from the conversation in curtalkid is stored as read
			// (1), and others as unread (0).
			if(Integer.parseInt(rid) == Luncher.curtalkid)
				newMsgValues.put("status", Integer.toString(1));
			else 
			newMsgValues.put("status",Integer.toString(0));
			if (myCur != null) {
				myCur.close();
			}
			dbM.insertNewMessage(newMsgValues);
		} else {
			myCur.moveToFirst();
			mid = myCur.getInt(0);
			total = myCur.getInt(6);
			// An existing summary keeps its stored remote name (column 4), which then overrides
			// the dname sent with the message.
			remoteName = myCur.getString(4);
			myCur.close();	
			
			Log.v(TAG, ("Luncher: incomingMessage(), mid = " + mid).toString());
			Log.v(TAG, ("Luncher: incomingMessage(), total = " + total).toString());
			Log.v(TAG, ("Luncher: incomingMessage(), remoteName = " + remoteName).toString());

			ContentValues vals = new ContentValues();
			total++;
			vals.put("message", body);
			vals.put("timestamp", Integer.toString(ts));
			vals.put("total", Integer.toString(total));
			vals.put("remotename",remoteName);
			if(Integer.parseInt(rid) == Luncher.curtalkid)
				vals.put("status", Integer.toString(1));	
			else
				vals.put("status",Integer.toString(0));
			
			int rtn = dbM.updateMessage(mid, vals);
			Log.v(TAG, ("Luncher: incomingMessage(), updateMessage rtn = " + rtn).toString());
		}

		/**2) Insert message details**/
		ContentValues values = new ContentValues();
		int filestatus = 0;
		// Types 0 and 4 get file status 0, and every other type gets 6.
		if((type == 0) || (type == 4)){
			filestatus = 0;
		}else {
			filestatus = 6;
		}
		values.put("localid", localID);
		values.put("localname", localName);
		values.put("remoteid", rid);
		values.put("remotename", (remoteName != null)?remoteName:rid);
		values.put("message", body);
		values.put("timestamp", Long.toString(ts));
		values.put("incoming", Integer.toString(0));
		values.put("isfirst", Integer.toString(1));
		values.put("messageid", Long.toString(msgid));
		values.put("isreceived",Integer.toString(0)); /**not send*/
		
		/**whether is File or Text message*/
		values.put("type", Integer.toString(type)); 
		values.put("filestatus", Integer.toString(filestatus)); 
		long rc = dbM.insertMessageDetail(values);
		if (rc == -1) {
			Log.v(TAG, "Luncher: incomingMessage(), insert failed");
		} else {
			Log.v(TAG, "Luncher: incomingMessage(), rc = " + rc);
		}
		Message msgredraw = new Message();
		Bundle dataredr = new Bundle();
		dataredr.putInt("type", general.TYPE_REDRAW_MSG);
		dataredr.putInt("Curid", -2);
		msgredraw.setData(dataredr);
		Log.v(TAG, "incomingmessage通知重绘icon");
		// While stopped, the data is stored but the badge redraw and list refresh are skipped.
		if(cbHandler != null && !ET_stoped)
		cbHandler.sendMessage(msgredraw);
		Log.v(TAG, "incomingmessage，重绘icon成功！");
		if(Messages.messagesActivity != null && !ET_stoped)
			((Messages)Messages.messagesActivity).receiveMessage();
		
		// The main message list is redrawn only when the Messages tab is on its main page.
		if(Messages.messagesActivity != null)
			if((tabHost.getCurrentTab() == Luncher.TAB_MESSAGES) && (Luncher.messages_current_page == MESSAGE_MAIN) && !ET_stoped)
				((Messages)Messages.messagesActivity).msgNavigation(context.getResources().getString(R.string.ReceivedMessages));
		return 1;
	}

	/**
	 * Server answer for an outgoing message: finds the detail row to rid by the local id lmsgid,
	 * stores the server msgid and sets isreceived to 2. Returns 0 when no row matches.
	 */
	public static int messageResponse(android.os.Message msg){
		Bundle b = msg.getData();
		String rid = b.getString("rid");
		// The local id is narrowed to int to match the int message id that sendOneMsg stored.
		int lmsgid = (int) b.getLong("lmsgid");
		long msgid = b.getLong("msgid");
		if(dbM == null){
			dbM = new DatabaseManager(StartService.context); /**or create database */
		}
		Log.v(TAG, "Luncher: messageResponse(), rid = " + rid);
		Log.v(TAG, "Luncher: messageResponse(), lmsgid = " + lmsgid);
		Log.v(TAG, "Luncher: messageResponse(), msgid = " + msgid);
		int result = 0;
		/**
		 * 1) Lookup the detail entry for this message
		 **/
		String[] from = { "_id", "localid", "localname", "remoteid",
				"remotename", "message", "messageid", "incoming", "isfirst",
				"isreceived", "datetime(timestamp, 'unixepoch', 'localtime')" };
		Cursor myCur = dbM.getMessageDetailByMsgId(from, rid, lmsgid);
		if ((myCur == null) || (myCur.getCount() < 1)) {
			if (myCur != null) {
				myCur.close();
			}
			return result;
		}
		
		Log.v(TAG, "Luncher: messageResponse(), myCur count = "+ myCur.getCount());
		myCur.moveToFirst();
		// Column 6 of the projection is "messageid". Its value is only logged here.
		long mid = myCur.getLong(6);
		myCur.close();
		Log.v(TAG, "Luncher: messageResponse(), mid = " + mid);
		/** Update messageDetail **/
		ContentValues vals = new ContentValues();
		vals.put("messageid", Long.toString(msgid));
		vals.put("isfirst", Integer.toString(1));
		vals.put("isreceived", Integer.toString(2)); // message is served
		int rtn = dbM.updateMessageDetail(rid, lmsgid, vals);
		Log.v(TAG, "Luncher: messageResponse(), updateMessageDetail rtn = "+ rtn);
		result = 1;
		if(Messages.messagesActivity != null && !ET_stoped)
			((Messages)Messages.messagesActivity).receiveMessage();
		return result;
	}
	
	/**
	 * Delivery receipt: sets isreceived to 3 on the served record to rid with server id msgid.
	 * Returns 1 whenever a row is found.
	 */
	public static int messagePeerResponse(android.os.Message msg){
		Bundle b = msg.getData();
		String rid = b.getString("rid");
		long msgid = b.getLong("msgid");
		int result = 0;

		if(dbM == null){
			dbM = new DatabaseManager(StartService.context); /**open or create database */
		}

		/** 1) Lookup the detail entry for this message */

		Log.v(TAG, "Luncher: messagePeerResponse(), rid = " + rid);
		Log.v(TAG, "Luncher: messagePeerResponse(), msgid = " + msgid);
		String[] from = { "_id", "localid", "localname", "remoteid",
				"remotename", "message", "messageid", "incoming", "isfirst",
				"isreceived", "datetime(timestamp, 'unixepoch', 'localtime')" };
		Cursor myCur = dbM.getMessageDetailByMsgId(from, rid, msgid);
		if ((myCur == null) || (myCur.getCount() < 1)) {
				Log.v(TAG, "Luncher: messagePeerResponse(), no row for rid = "
						+ rid);
			if (myCur != null) {
				myCur.close();
			}
			return result;
		}
		
		Log.v(TAG, "Luncher: messagePeerResponse(), myCur count = "
				+ myCur.getCount());
		myCur.moveToFirst();
		long mid = myCur.getLong(6);
	 	myCur.close();
	 	
	 	Log.v(TAG, "Luncher: messagePeerResponse(), mid = " + mid);
	 	// The status is updated only when the stored messageid (column 6) equals the receipt's
	 	// msgid. A different id is only logged.
	 	if (mid != msgid) {
			Log.v(TAG, "Luncher: messagePeerResponse(), mid = " + mid + ", not equal to msgid = "+ msgid);
		} else {
		 	Log.v(TAG, "Luncher: messagePeerResponse(), mid = " + mid + ", equal to msgid = "+ msgid);
			/** 2) Update delivered status for this message detail **/
			int rtn = dbM.updateMessageDetailsWithPeerResponse(rid, msgid); // message is delivered
			Log.v(TAG, "rtn = " + rtn);
		}
		result = 1;
		if(Messages.messagesActivity != null && !ET_stoped)
			((Messages)Messages.messagesActivity).receiveMessage();
		return result;
	}
	
	/**
	 * Forwarded only while the dial pad has a call. Always returns 1.
	 */
	private int sipCallConnected(android.os.Message msg){
		if(DialPadActivity.makeCall != null)
			((DialPadActivity)DialPadActivity.dialActivity).proSipCallConnected(msg);
		return 1;
	}
	
	/**
	 * Posted by getSipAccountOverage. It redraws the dial title with the new balance only when the
	 * Calls tab is shown and no call is in progress.
	 */
	private int setSipBalance(android.os.Message msg){
		Log.i("test", "setSipBalance + sipaccountOverage = " +sipaccountOverage);
		Log.v(TAG, "Luncher.tabHost.getCurrentTab() == Luncher.TAB_CALLS && !DialPadActivity.isInCall = " + ((Luncher.tabHost.getCurrentTab() == Luncher.TAB_CALLS) && (!DialPadActivity.isInCall)));
		if( (Luncher.tabHost.getCurrentTab() == Luncher.TAB_CALLS) && (!DialPadActivity.isInCall)){
			((Luncher)luncherActivity).Change_Calls_title(CALL_MAIN);
		}
		return 1;
	}
	
	/**
	 * Stores the SIP error text and redraws the dial title, then shows a toast, but only when the
	 * Calls tab is current. During a phone call, the error also replaces the shown remote name.
	 */
	private int displaySipError(android.os.Message msg){
		Log.i("test", "displaySipError + errtext = " +msg.getData().getString("errtext"));
		String errorText = msg.getData().getString("errtext");
		Log.v(TAG, "displaySipError : errorText = " + errorText);
		if(Luncher.tabHost.getCurrentTab() == Luncher.TAB_CALLS){
			if((DialPadActivity.isInCall) && (DialPadActivity.isPhoneCall)){
				DialPadActivity.currentRemoteName = errorText;
				sipError = errorText;
				((Luncher)luncherActivity).Change_Calls_title(CALL_MAIN);
			}else {
				sipError = errorText;
				((Luncher)luncherActivity).Change_Calls_title(CALL_MAIN);
			}
			Toast.makeText(luncherActivity, errorText, Toast.LENGTH_LONG).show();
		}
		return 1;
	}
	
	/**
	 * Handles a failed start by resetting the app to registration. The flags are marked invalid,
	 * all notifications removed and the local id set to -1. LOG_FLAG is stored as "-1", so the
	 * next onCreate goes straight to registration. Registration is opened with reset_user_name
	 * set.
	 */
	private int displayEasytalkStartError(android.os.Message msg){
		Log.i("test", "displayEasytalkStartError ");
		handlerToWhere = RESET;
		accountIsValid = false;
		isAccountFromResetOrReregister = RESET;
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		myLocalID = -1;
		preferences.edit().putString("LOG_FLAG", "-1").putInt("REG_TIME", 0).commit();
		RegActivity.isRegister = true;
		Intent intent = new Intent(this, RegActivity.class);
		intent.putExtra("reset_user_name", true);
		startActivity(intent);
		return 1;
	}
	
	/**
	 * Every event carries its kind in the data bundle's "type" int. Some kinds only log. Unknown
	 * kinds are logged and then passed to the default handler. Always returns 1.
	 */
	private int handleCallBack() {
		cbHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				int type = msg.getData().getInt("type");
				Log.v(TAG, "Luncher: handleCallBack(), type = " + type);
				switch (type) {
				case general.TYPE_REDRAW_MSG:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_REDRAW_MSG");
					int Curid = msg.getData().getInt("Curid"); 
					Log.v(TAG, "接收到消息，当前Curid为：" + Curid);
					ReDrawMsgBar(Curid);
					break;
				
				case general.TYPE_INCOMING_CALL:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_INCOMING_CALL");
					incomingCall(msg);
					break;
				case general.TYPE_INCOMING_MESSAGE:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_INCOMING_MESSAGE");
					int isSuc = incomingMessage(msg);
					
					/***notice the new message**/
					if(isSuc != -1){
						newMsgRing();
					}
					break;
				case general.TYPE_MESSAGE_RESPONSE:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_MESSAGE_RESPONSE");
					messageResponse(msg);
					break;
				case general.TYPE_MESSAGE_PEER_RESPONSE:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_MESSAGE_PEER_RESPONSE");
					messagePeerResponse(msg);
					break;
				case general.TYPE_CALL_MISSED:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_MISSED");
					break;
				case general.TYPE_CALL_RESPONSE:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_RESPONSE");
					callResponse(msg);
					break;
				case general.TYPE_ACCOUNT_INFO:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_ACCOUNT_INFO");
					break;
				case general.TYPE_CALL_ESTABLISHED:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_ESTABLISHED");
					callEstablished(msg);
					break;
				case general.TYPE_CALL_TERMINATED:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_TERMINATED");
					callTerminated(msg);
					break;
				case general.TYPE_CALL_CANCELLED:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CALL_CANCELLED");
					break;
				case general.TYPE_REJECTED_CALL:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_REJECTED_CALL");
					break;
				case general.TYPE_BUSY_CALL:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_BUSY_CALL");
					break;
				case general.TYPE_CONNECTED_CALL:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_CONNECTED_CALL");
					callConnecting(msg);
					break;
				case general.TYPE_LAST_MESSAGE_ID:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_LAST_MESSAGE_ID");
					// The three offline-message replies go to the task started by
					// TYPE_GET_OFF_LINE_MSG. They are dropped when no such task exists.
					if(getOffMsg != null){
						getOffMsg.getLastMsgIdFromPeer(msg);
					}
					break;
				case general.TYPE_OFFLINE_MESSAGES:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_OFFLINE_MESSAGES");
					break;
				case general.TYPE_SENDER_LIST:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_SENDER_LIST");
					if(getOffMsg != null){
						getOffMsg.getSenderListFromPeer(msg);
					}
					break;
				case general.TYPE_OFFLINE_PEER_RESP_RESPONSE:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_OFFLINE_PEER_RESP_RESPONSE");
					if(getOffMsg != null){
						getOffMsg.getOffPeerRespFromPeer(msg);
					}
					break;
				case general.TYPE_MESSAGE_FILE_UPLOAD:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_MESSAGE_FILE_UPLOAD");
					updateMessageDetailPostFileStatus(msg);
					break;
				case general.TYPE_MESSAGE_FILE_DOWNLOAD:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_MESSAGE_FILE_DOWNLOAD");
					updateMessageDetailGetFileStatus(msg);
					break;
				case general.TYPE_GET_OFF_LINE_MSG:
					Log.v(TAG, "Luncher: handleCallBack(), type = P2PLib.TYPE_GET_OFF_LINE_MSG");
					// Each request replaces getOffMsg with a new task, so later replies go to the
					// newest one.
					getOffMsg = new GetOffMsgAyn();
					getOffMsg.execute();
					break;
				case general.TYPE_GET_SIP_BALANCE:
					setSipBalance(msg);
					break;
				case general.PHONE_ACTION_START_ERROR:
					displayEasytalkStartError(msg);
					break;
				case general.TYPE_CONNECTED_SIP_CALL:
					sipCallConnected(msg);
					break;
				case general.PHONE_SIP_ACTION_ERROR:
					displaySipError(msg);
					break;
				default:
					Log.v(TAG,("Luncher: handleCallBack(), unknow type = unknow type" + type).toString());
					break;
				}
				super.handleMessage(msg);
			}
		};
		return 1;
	}
	
	/**
	 * Plays the ring for a new incoming message when the message sound is on
	 */
	public static void newMsgRing(){
		// MESSAGES_MODE defaults to 1, so the ring plays until the sound setting stores another
		// value.
		int  smsMode = StartService.context.getSharedPreferences("spSoundSetting",Context.MODE_PRIVATE).getInt(MESSAGES_MODE,1);
		if(smsMode == 1){
			MediaPlayer newMsgPlayer = MediaPlayer.create(StartService.context
					.getApplicationContext(), R.raw.msg_incoming_ring);
			newMsgPlayer.start();
		}else {
			Log.v(TAG, "Luncher : MESSAGES MODE is OFF");
		}
		
	}
	/**
	 * 重绘当前Luncher下的icon
	 * */
	public void ReDrawMsgBar(int Curid){
		int count = 0;
		Log.v(TAG,"before change -- Curid = "+Curid+";curtalkid = "+curtalkid);
		if(Curid == -2 && curtalkid != -1)  //-2代表有新信息，-1代表没有新信息
		Curid = curtalkid;
		else curtalkid = Curid;
		Log.v(TAG,"after change ---Curid = "+Curid+";curtalkid = "+ curtalkid);
		if((count = GetNewTotalSMS(Curid)) != 0)
		{
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.tabbar_sms_new);
			bmp= generatorSMSCountIcon(bmp, count);
			rbMessage.setBackgroundDrawable(new BitmapDrawable(bmp));
			Log.v(TAG,"更改图标成功！");
		}
		else{
			rbMessage.setBackgroundResource(R.drawable.home_btn_bg);
		}
	}
	
	/**
	 *获取新短信总数
	 * */
	private int GetNewTotalSMS(int Curid){
		String[] from = {"remoteid","_id","status" };
		String condition = "status=0";
		DatabaseManager dbm = new DatabaseManager(this);
		Log.v(TAG,"Open DatabaseManager to get total number of new messages successfully!");
		Cursor c= dbm.queryMessageSummary(from, condition);
		int count = 0;
		count += c.getCount();
		Log.v(TAG,"当前remoteid:"+Curid);
		while(c.moveToNext())
		{
			Log.v(TAG,"游标中MsgRemoteID有："+c.getString(0)+"  游标中MsgID有："+c.getString(1)+"  游标中status有："+c.getString(2));
			if(Curid == Integer.parseInt(c.getString(0)))
			{
				count--;
				break;
			}
		}
		c.close();
		dbm.close();
		Log.v(TAG,"the total number of receive messages is "+count);
		return count;
	}
	
	/**
	 * 在原有bmp的基础上生成带短信总数数字的新图片
	 */
	private Bitmap generatorSMSCountIcon(Bitmap icon,int Count){
		int SMSCount = Count;
		int width = 0,height = 0;
		if(SMSCount != 0)
		{
			width = icon.getWidth();
			height = icon.getHeight();
			Log.v(TAG,"the icon size is "+width+"*"+height);
			Bitmap SMSIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(SMSIcon);
			Paint iconPaint = new Paint();
			iconPaint.setDither(true);
			iconPaint.setFilterBitmap(true);
			Rect src = new Rect(0,0,icon.getWidth(),icon.getHeight());
			Rect dst = new Rect(0,0,width,height);
			canvas.drawBitmap(icon, src, dst, iconPaint);
				 
			Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			countPaint.setColor(Color.WHITE);
			// The text size is height*12/67 in integer math. For example, a 67-pixel icon gets 12
			// and a 100-pixel one gets 17.
			countPaint.setTextSize(height*12/67);
		        countPaint.setTypeface(Typeface.DEFAULT_BOLD);  
		        // The text is centred at 11/13 of the width and a quarter of the height down, plus
		        // half the text size. For example, a width of 65 puts the centre at x 55.
		        canvas.drawText(Integer.toString(SMSCount), width * 11/13 - (countPaint.measureText(Integer.toString(SMSCount)) / 2.0F), 
		        		height/4+countPaint.getTextSize() / 2.0F,countPaint);
			Log.v(TAG,"生成图片成功！");
			return SMSIcon;
		}else 
		return icon;
	}
	
	
	/**
	 * One click handler for every message title button. It branches on the view id, and most
	 * branches return to the main list through procMessages and Messages.MessagesResume.
	 */
	public class MessageTitleListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				case R.id.button_back_messages:
				{
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					
					Message msgredraw = new Message();
					Bundle dataredr = new Bundle();
					dataredr.putInt("type", general.TYPE_REDRAW_MSG);
					// Curid -1 tells ReDrawMsgBar that no conversation is open any more, so the
					// badge counts all unread conversations again.
					dataredr.putInt("Curid", -1);
					msgredraw.setData(dataredr);
					Log.v(TAG, "message detail界面返回call界面，通知重绘icon");
					cbHandler.sendMessage(msgredraw);
					Log.v(TAG, "message detail界面返回call界面，重绘icon成功！");
					hideSoftInput(((Messages)Messages.messagesActivity).msgText);
					messages_current_page = MESSAGE_MAIN;	
					procMessages();
					Messages.MessagesResume();
					((Messages)Messages.messagesActivity).visibleTab();
				}
				break;
				case R.id.button_message_call:
				{
					Log.v(TAG, "Luncher: Change_Messages_title, message_call.onClick()");
					((Messages)Messages.messagesActivity).messageCall(v);
				}
				break;
				case R.id.message_search_cancel_button:
				{
					hideSoftInput(msgSearchText);
					messages_current_page = MESSAGE_MAIN;
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					procMessages();
					Messages.MessagesResume();
				}
				break;
				case R.id.trash_back_messages:
				{
					Messages.MessageEditable = false;
					messages_current_page = MESSAGE_MAIN;	
					Messages.messageCurrentPage = 1;
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					procMessages();
					Messages.MessagesResume();
					Messages_trash_Edit = 0;
				}
					break;
				case R.id.trash_message_edit:
				{
					// Edit mode turns on only when the trash list has items. Otherwise the same
					// tap turns edit off and shows Edit.
					if((Messages_trash_Edit == 0) && (Messages.trashAdapter.getCount() != 0)){
						message_trash_edit.setText(R.string.Done);
						message_trash_edit.setSelected(true);
						((Messages)Messages.messagesActivity).startMessagesEdit();
						Messages_trash_Edit = 1;
					}
					else
					{
						message_trash_edit.setText(R.string.Edit);
						message_trash_edit.setSelected(false);
						((Messages)Messages.messagesActivity).stopMessagesEdit();
						Messages_trash_Edit = 0;
					}
				}
					break;
				case R.id.button_message_edit:
				{
					// Edit mode needs a received list with at least one row. Otherwise the button
					// goes back to Edit.
					if((Messages_Edit == 0) && (Messages.receivedAdapter.getCursor() != null)
							&& (Messages.receivedAdapter.getCursor().getCount() != 0))
					{
						message_edit.setText(R.string.Done);
						message_edit.setSelected(true);
						((Messages)Messages.messagesActivity).startMessagesEdit();
						Messages_Edit = 1;
					}
					else
					{
						message_edit.setText(R.string.Edit);
						message_edit.setSelected(false);
						((Messages)Messages.messagesActivity).stopMessagesEdit();
						Messages_Edit = 0;
					}
				}
					break;
				case R.id.button_search_message:
				{
					Messages_Edit = 0;
					messages_current_page = MESSAGE_SEARCH;	
					Change_Messages_title(MESSAGE_SEARCH);
					Messages.MessageEditable = true;
					Messages.MessageEditable = false;
					((Messages)Messages.messagesActivity).msgNavigation(context.getResources().getString(R.string.ReceivedMessages));
				}
					break;
				case R.id.button_trash_message:
				{
					Messages_Edit = 0;	
					messages_current_page = MESSAGE_TRASH;
					Change_Messages_title(MESSAGE_TRASH);
					Messages.MessageEditable = true;
					Messages.MessageEditable = false;
					((Messages)Messages.messagesActivity).messageTrash();
				}
					break;
				case R.id.button_new_message:
					((Messages)Messages.messagesActivity).messageNew();
					break;
				case R.id.call_back_messages:
				{
					messages_current_page = MESSAGE_MAIN;
					Messages.messageCurrentPage = 1;
					((ViewGroup)mWin.findViewById(titleContainerId)).removeAllViews();
					procMessages();
					Messages.MessagesResume();
				}
					break;
			}
		}
	}
	
	/**
	 * Hides the keyboard for each of the four card fields that is not null.
	 * setHideCardTextviewNull clears them, so later calls skip them.
	 */
	public static void handleCallCardbackInputHide(){
		hideSoftInputFromWindow(hideCardName);
		hideSoftInputFromWindow(hideCardAcess);
		hideSoftInputFromWindow(hideCardPause1);
		hideSoftInputFromWindow(hideCardPrev1);
	}
	
	public static void setHideCardTextviewNull(){
		hideCardPrev1 = null;
		hideCardPause1 = null;
		hideCardName = null;
		hideCardAcess = null;
	}
	
	/**
	 * Hides the keyboard attached to editText's window. A null field, for example a search field
	 * never shown, is ignored.
	 */
	public void hideSoftInput(EditText editText) 
	{
		if (editText != null) 
		{
			InputMethodManager imm = (InputMethodManager) luncherActivity.getSystemService(INPUT_METHOD_SERVICE); 
			if(imm != null)
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
		}
	}
	
	public static void hideSoftInputFromWindow(View view) 
	{
		if (view != null) 
		{
			InputMethodManager imm = (InputMethodManager) luncherActivity.getSystemService(INPUT_METHOD_SERVICE); 
			if(imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
		}
	}
	
	/**
	 * Forces the soft keyboard open by toggling it for the whole window.
	 */
	public static void showSoftInput(View view) 
	{
		InputMethodManager imm = (InputMethodManager) luncherActivity.getSystemService(INPUT_METHOD_SERVICE); 
		if(imm != null)
			imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED); 
	}
	
	/**
	 * 运行ET应用程序的设备是否是模拟器
	 */
	private void checkEmulator(){
		Log.v(TAG, "Luncher: runOnEmulator()");
		String fingerPrint = Build.FINGERPRINT;
		Log.v(TAG, "Luncher: checkEmulator(), fingerPrint = " + fingerPrint);
		if (!fingerPrint.startsWith("generic")) {
			runAppOnEmulator =  false;
		}else {
			TelephonyManager tMan = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(tMan == null)
				runAppOnEmulator = false;
			else {
				String devID = tMan.getDeviceSoftwareVersion();
				if(devID == null){
					Log.v(TAG, "Luncher: checkEmulator(), devID is null, runs on emulator");
					runAppOnEmulator = true;
				}
				else {
					Log.v(TAG, "Luncher: checkEmulator(), devID = " + devID);
					runAppOnEmulator = false;
				}
			}
		}
	}
	
	/**
	 * Applies an upload progress event to the message detail row, with incoming set to 1. Status 0
	 * is ignored. It uses a short-lived manager and refreshes the message views when a row
	 * changed.
	 */
	private void updateMessageDetailPostFileStatus(android.os.Message msg){
		int status = msg.getData().getInt("status");
		if(status == 0){
			return;
		}
		System.out.println("status = "+status);
		String rid = msg.getData().getString("rid");
		Long lmid = msg.getData().getLong("lmid");
		int incoming = 1;//call from post
		boolean isCancel = msg.getData().getBoolean("isCancel");
		String objid = msg.getData().getString("objid");
		Log.v(TAG, "Luncher: updateMessageDetail(), status = "+status +" rid = " +rid+" lmid = "+lmid+" isCancel = "+isCancel + " objid = "+objid
				+ " incoming = "+incoming);
		System.out.println("__________status = "+status);
		DatabaseManager manager;
		int ret;
		if(luncherActivity == null){
			manager = new DatabaseManager(StartService.context);
		}else {
			manager = new DatabaseManager(luncherActivity);
		}
				
		ret = manager.updateMessageDetailsWithFileTransport(rid,lmid,status,incoming);
		if(manager != null){
			manager.close();
		}
		if((ret > 0) && (Messages.messagesActivity != null)){
			((Messages)Messages.messagesActivity).receiveMessage();
		}
	}
	
	/**
	 * Same as the upload handler, but for downloads, with incoming 0 and no early return on status
	 * 0.
	 */
	private void updateMessageDetailGetFileStatus(android.os.Message msg){
		int status = msg.getData().getInt("status");
		System.out.println("status = "+status);
		String rid = msg.getData().getString("rid");
		Long lmid = msg.getData().getLong("lmid");
		int incoming = 0;//call from get
		boolean isCancel = msg.getData().getBoolean("isCancel");
		String objid = msg.getData().getString("objid");
		Log.v(TAG, "Luncher: updateMessageDetail(), status = "+status +" rid = " +rid+" lmid = "+lmid+" isCancel = "+isCancel + " objid = "+objid
				+ " incoming = "+incoming);
		System.out.println("__________status = "+status);
		DatabaseManager manager;
		int ret;
		if(luncherActivity == null){
			manager = new DatabaseManager(StartService.context);
		}else {
			manager = new DatabaseManager(luncherActivity);
		}
				
		ret = manager.updateMessageDetailsWithFileTransport(rid,lmid,status,incoming);
		if(manager != null){
			manager.close();
		}
		if((ret > 0) && (Messages.messagesActivity != null)){
			((Messages)Messages.messagesActivity).receiveMessage();
		}
	}
}
