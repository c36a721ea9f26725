/*
 * Drives the settings tab: each menu row builds a page, slides the old content view out and the
 * new one in, and records the page in currentview and in Luncher's static page fields so the back
 * key and the static Resume and backTo methods can return. The activity, its main page and
 * mHandler sit in static fields that other classes use. mHandler runs on the main thread and
 * receives several kinds of message: a network-status tick every 3 seconds from checkInternet's
 * timer, PayPal initialization results, a progress-dialog timeout and Alipay result strings.
 * Account reset, exit, password change and contact reload update preferences, the database and the
 * server, with network work done in background tasks.
 */
package com.dalnodex.easytalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.android.BaseHelper;
import com.alipay.android.ResultChecker;
import com.alipay.android.VnetPaypal;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.rallanex.asip.general.general;
import com.dalnodex.adapter.CardsAdapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Other classes reach this activity through its static fields and methods. settingsActivity,
 * setting_view and currentview must be set before Resume or the backTo methods run; onCreate and
 * the page-opening clicks set them, and onDestroy clears settingsActivity again.
 */
public class Settings extends Activity implements Serializable {
	private static String TAG = "Settings";
	public static final String SP_SOUND_SETTING = "spSoundSetting";
	public static final String SP_SR_SETTING = "spSampleRateSetting";
	public static final String build = "10.12.09.8053";

	/**
	 * The main settings page, built in initMainView and shown again by Resume whenever a sub-page
	 * is left.
	 */
	public static View setting_view = null;
	public static View sound_view = null;
	public static View sipaccount_view = null;
	public static View sippwdchange_view = null;
	public static View recharge_view = null;
	public static View recharge_et_view = null;
	public static View recharge_pp_view = null;
	public static View recharge_ap_view = null;
	private static View card_view = null;
	public static View help_view = null;
	public static View about_view = null;
	private static TextView help_title = null;
	private static PopupWindow menuWindow = null;

	/**
	 * Set in onCreate and cleared in onDestroy. Static helpers and dialog builders use it as their
	 * Context, so they depend on the activity being alive.
	 */
	public static Activity settingsActivity = null;

	public  static View layout = null;
    public static View accountInfo_view = null;
    /**
     * The page currently on screen. Each page-opening click, Resume, backToGeneralSetting and
     * changeCurrentView set it, and Resume and the backTo methods animate it out before switching.
     */
    private static View currentview = null;
        
    /**
     * Created in onCreate on the main thread. Messages posted from the status timer, the PayPal
     * init thread and the dialog timeout are therefore handled on the main thread, where views may
     * be touched.
     */
    public static Handler mHandler = null;
    public static int SyncFinish = -1;
    
    /**
     * True between onResume and onPause. On the main page the back key switches Luncher's tab to
     * Recents only while it is true.
     */
    public static boolean Setting_Show = false;
    
	public static FacebookAccount fbAccount_log = new FacebookAccount();
	private static DatabaseManager dbM = null;
	private static View card_detail = null;
	private static CardsAdapter cardAdapter = null;
	public static Cursor cardCursor = null;
	private static ListView cardList = null;
		
	public static TextView account_countrycode = null;
	public static EditText account_phoneoremail = null;
	public static EditText account_firstname = null;
	public static EditText account_lastname = null;
	public static EditText account_email = null;

	private static ArrayAdapter<String> rtArrayAdapter = null; 
	private static SharedPreferences spSoundSetting = null;
	private static SharedPreferences spSampleRateSetting = null;
	/**
	 * sampleRateIndex holds the last committed sample-rate index, and the rate dialog's Cancel
	 * returns to it.
	 */
	private static int ringingMode, messagesMode, vibrationMode, ringtoneIndex, sampleRateIndex;
	public static View countryCodeFromView = null;
	public static LinearLayout linearLayout = null;
	public static boolean isFirstVisitAccountFromReset = true;
	
	private String strEmailSubject;
	private String strEmailBody;
	private int cardID;

	public LinearLayout setting_sip_account = null;
	private TextView  setting_sip_account_area = null;
	private TextView  resetAccount = null;
	private TextView  sound = null;
	private TextView  help = null;
	private TextView  status = null;
	private TextView  invite = null;
	private TextView  about = null;
	private Button    btn_exit = null;

	private TextView  general_accountInfo = null;
	private TextView  reloadContacts = null;
	
	/**
	 * True while the reload-contacts popup from showMenu is up. reloadContacts toggles on it, and
	 * the back key closes that popup first when it is set.
	 */
	private static boolean menu_display = false;
	private static PopupWindow reloadWindow = null;

	private Spinner ringtone = null;
    private Spinner sampleRates = null;
    private CheckBox ringingCheck = null;
    private CheckBox messagesCheck = null;
    private CheckBox vibrationCheck = null;
    public static ProgressDialog progressDialog = null;
    public static Handler resetHandler = null;
    
    private static ArrayAdapter<String> srArrayAdapter = null;
    private String[] strSampleRates = null;
	/**
	 * Counts ringtone spinner callbacks since initSoundView reset it to 0. The first callback
	 * comes from restoring the saved choice, so it neither saves nor plays anything.
	 */
	private int ringtoneSelections = 0;
	
	private SharedPreferences sipPreferences = null;
	public LinearLayout sip_register_login = null;
	public LinearLayout sip_account_detail = null;
	public LinearLayout recharge = null;
	public LinearLayout sip_display_linear = null;
	public LinearLayout linear_change_pwd = null;

	private Button button_sip_register = null;
	private Button button_sip_login = null;
	private TextView sip_pwd_tv = null;
	private TextView sip_pwd_confirm_tv = null;
	private TextView sip_display_number = null;
	private TextView recharge_tv = null;
	private TextView sip_balance = null;
	private TextView sip_change_pwd = null;
	private EditText sip_num_1 = null;
	private EditText sip_pwd_2 = null;
	private EditText sip_pwd_confirm = null;
	/**
	 * Records which form the account page shows: 1 after the register button, 2 after the login
	 * button, 0 before either.
	 */
	private int sipBtnAction = 0;
	private int needreg;

	public LinearLayout setting_recharge_et = null; 
	public LinearLayout setting_recharge_pp = null; 
	public LinearLayout setting_recharge_ap = null; 
	private Button      button_recharge_back = null;
	
	private static final String appID = "YOUR_PAYPAL_APP_ID";
	LinearLayout setting_paypal_2_layout = null;
	LinearLayout setting_paypal_5_layout = null;
	LinearLayout setting_paypal_10_layout = null;
	LinearLayout setting_paypal_15_layout = null;
	LinearLayout setting_paypal_20_layout = null;
	private Button button_pp_back = null;
	
	CheckoutButton recharge_2_payment = null;
    CheckoutButton recharge_5_payment = null;
    CheckoutButton recharge_10_payment = null;
    CheckoutButton recharge_15_payment = null;
    CheckoutButton recharge_20_payment = null;
    /**
     * These are the what codes mHandler switches on. request is also the PayPal checkout request
     * code in startActivityForResult, so onActivityResult and the Alipay handler case share it,
     * and it must stay distinct from 0, 10, 11 and 12.
     */
    protected static final int INITIALIZE_SUCCESS = 10;
    protected static final int INITIALIZE_FAILURE = 11;
    public static final int PROCESSDIALOG_STATE = 12;
    public static final int NETWORK_STATE = 0;
	private static final int request = 1;
	
	LinearLayout setting_alipay_10_layout = null;
	LinearLayout setting_alipay_30_layout = null;
	LinearLayout setting_alipay_50_layout = null;
	LinearLayout setting_alipay_100_layout = null;
	LinearLayout setting_alipay_150_layout = null;
	private Button button_ap_back = null;

    public static String resultExtra;
    public static String resultInfo;
    public static String resultTitle;
  
    /**
     * The proxy, auth user, NAT and timeout fields are read only by the CallRegister call made
     * after a password change succeeds.
     */
    private String proxyserver = "";
    private String authuser = this.username;
    private int nat = 0;
    private int timeout = 300;

    /**
     * The four pages the help popup can open; showHelp picks one by help_number.
     */
    private String FAQ = "http://www.app.example/Faq.html";
    private String FACEBOOK = "http://www.facebook.com/exampleapp";
    private String TWITTER = "http://www.twitter.com/examplemobile";
    private String ILIKEEASYTALK = "http://www.app.example/like.html";
    
    private TextView help_faq = null;
    private TextView help_facebook = null;
    private TextView help_twitter = null;
    private TextView help_like = null;
    
    private String help_url;
    private String HELPTITLE;
    private Button quit_win = null;
       
    private LayoutInflater inflater = null;   
    /**
     * The selected help page. -1 means none, and the help rows set 1 to 4 before they call
     * onKeyDown with the menu key.
     */
    private int help_number=-1;
    /**
     * True while the help popup from showHelp is shown. The menu and back keys dismiss it and
     * reset help_number when it is set.
     */
    private boolean web_display = false;
	private WebView help_webview = null;
    private WebViewClient help_WebClient = null;

    private TextView cardName = null;
	private TextView cardAccess = null;
	private TextView cardPause1 = null;
	private TextView cardPIN = null;
	private TextView cardPrev1 = null;
	private TextView cardPause2 = null;
	private TextView cardPrev2 = null;
	private TextView cardDestination = null;
	private TextView cardPost = null;
	private TextView cardValue = null;
	private TextView cardMinutes = null;
	private TextView cardRemain = null;
	private TextView cardExpire = null;
	private TextView cardIsDefault = null;
		
	private LayoutInflater flater = null;
	private SharedPreferences preferences = null;
	
	private String username;
	private String displayname;
	private String password;

	private int regid;
	/**
	 * Passed as the server argument of PayPal.initWithAppID.
	 */
	private static final int server=1;

	/**
	 * Kept so onStop can dismiss the custom sample-rate dialog if it is still open.
	 */
	private AlertDialog sampleRateDialog;

	public static boolean hasInternet = false;
	/**
	 * The single repeating status timer. checkInternet cancels any previous one before replacing
	 * it, and onPause cancels it.
	 */
	public static Timer timer = null;
		    	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        Log.d(TAG, "onCreate()");
        Log.d(TAG, TAG + " : " + getTitle());
        
        // Four private preference stores: account data, SIP registration data, sound switches and
        // ringtone, and sample rate. The last two are static so listeners built later in
        // initSoundView can use them.
        preferences = getSharedPreferences("REG_STORE", MODE_PRIVATE);
        sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", MODE_PRIVATE);
        spSoundSetting = getSharedPreferences(SP_SOUND_SETTING, MODE_PRIVATE); 
        spSampleRateSetting = getSharedPreferences(SP_SR_SETTING, MODE_PRIVATE);          
        
        flater = getLayoutInflater();
        inflater = (LayoutInflater)(Settings.this.getSystemService(LAYOUT_INFLATER_SERVICE));
        
        // Shared database helper. The exit path closes it and sets it to null; reset and exit
        // recreate it first when it is null.
        dbM = new DatabaseManager(this);
        needreg = sipPreferences.getInt("needreg", 0);
        
        // Inflated once here so showCallingCards can show it without inflating again; the card
        // list and its adapter live inside it.
        card_view = flater.inflate(R.layout.setting_card, null);

        // Sets setting_view as the content view and binds the main-page rows before the handler
        // and account page exist. None of the bound clicks can run until onCreate has returned.
        initMainView();
        
    	settingsActivity = this;
    	
    	// Every status, PayPal and Alipay event arrives here, so each case runs on the main thread
    	// even when a timer or worker thread posted it.
    	mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	super.handleMessage(msg);
                switch (msg.what) {
                // Posted every 3 seconds by checkInternet while the activity is resumed.
                case NETWORK_STATE:
                	networkAndPhoneStatus();
                	break;
                // Posted once by the PayPal init thread in initPaypalRecharge, after the library
                // reports whether it initialized.
                case INITIALIZE_SUCCESS: {
                	setupButtons();
                	break;
                }
                case INITIALIZE_FAILURE: {
                	showFailure();
                	break;
                }
                // Posted by the 30-second timer in initPaypalRecharge. It dismisses and nulls only
                // a dialog that is still showing, so a dialog already closed by setupButtons or
                // showFailure is left as it is.
                case PROCESSDIALOG_STATE: {
                 	if(progressDialog != null && progressDialog.isShowing()){
                		progressDialog.dismiss();
                		progressDialog = null;
                	}
                 	break;
                }	
                case request: {
 
        			// The Alipay result arrives as a string in msg.obj, and the memo is cut from
        			// just after 'memo=' up to ';result='. For 'status=9000;memo=done;result=x',
        			// imemoStart is 12 + 5 = 17, imemoEnd is 21, and memo becomes 'done'. When
        			// ';result=' is missing, imemoEnd is -1 and substring throws, so the catch
        			// shows the whole string instead.
        			String strRet = (String) msg.obj;
					VnetPaypal.closeProgress();
        			BaseHelper.log(TAG,strRet);
        			 Log.e(TAG, TAG + ":strRet = " + strRet); 
	                        try {
	                              String memo ="memo=";
	                              int imemoStart = strRet.indexOf("memo=");
	                              imemoStart += memo.length();
	                              int imemoEnd = strRet.indexOf(";result=");
	                              memo = strRet.substring(imemoStart, imemoEnd);
		                                       
	                              ResultChecker resultChecker = new ResultChecker(strRet);
	                              // checkSign's result picks the dialog text: 1 shows the
	                              // check_sign_failed string, 2 shows the check_sign_succ string,
	                              // and any other value shows the extracted memo.
	                              int retVal = resultChecker.checkSign();
	                              if(retVal == 1){
	                              BaseHelper.showDialog(Settings.this,"提示",getResources().getString(R.string.check_sign_failed),android.R.drawable.ic_dialog_alert);
	                              }else if(retVal == 2){
	                              BaseHelper.showDialog(Settings.this,"提示",getResources().getString(R.string.check_sign_succ),R.drawable.infoicon);
	                              }else{
	                            	  BaseHelper.showDialog(Settings.this,"提示", memo,R.drawable.infoicon);
		                          }
			                               
	                        } catch (Exception e) {                          
	                               e.printStackTrace();
	                               BaseHelper.showDialog(Settings.this,"提示", strRet, R.drawable.infoicon);
	                        }                       
	             }  
	             break;     
	             default:   
                	
                }
                
            }

        };
   	
    	// Runs last, so sip_balance and the account page exist before the first status tick or
    	// onResume touch them. It also reads regid, which onResume checks.
    	initSipAccount();
    }
    
	/**
	 * Runs on each NETWORK_STATE tick. It reads the mobile and Wi-Fi states, general's connection
	 * flag and session, and fresh regid and needreg values from the SIP store. From these it sets
	 * the status label and the account row text, may start SIP registration, and refreshes the
	 * balance.
	 */
	private void networkAndPhoneStatus()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo.State mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        Log.d(TAG, "P2PLib.tcpConnected = " + general.tcpConnected + ";P2PLib.session = " + general.session);
        Log.d(TAG, "status.getText() = " + status.getText());
        // Reread on every tick because reset and password change rewrite these keys while the page
        // may stay open.
        regid = sipPreferences.getInt("regid", -1);
        needreg = sipPreferences.getInt("needreg", 0);
        Log.d(TAG, "regid = " + regid);
        Log.d(TAG, "needreg = " + needreg);
        String netState;
        
        // connected only when registered, online and holding a 32-character session id
        if ( needreg != 0 && regid != -1
        		&& ( mobile.toString().equals("CONNECTED") || wifi.toString().equals("CONNECTED") )
        		&& general.tcpConnected && general.session != null && general.session.length() == 32 )
        {
        	// Green connected label; the network states are compared by their enum names.
        	netState = "<span><font color = '#00FF00'>"+ getText(R.string.net_status_connected) +"</font><span>";
        }
        else if ( !mobile.toString().equals("CONNECTING") && !wifi.toString().equals("CONNECTING") )
        {
        	// Reached when the connected test fails and neither network is CONNECTING. That
        	// includes Wi-Fi CONNECTED with no 32-character session, which still reads as
        	// disconnected.
        	netState = "<span>"+ getText(R.string.net_status_disconnected) +"<span>";
        	if ( !mobile.toString().equals("CONNECTED") )
        	{
        		wifi.toString().equals("CONNECTED");
        	}
        }
        else
        {
        	// Reached when either network is CONNECTING and the connected test failed, for example
        	// mobile DISCONNECTED and Wi-Fi CONNECTING.
        	netState = "<span>" + getText(R.string.net_status_connecting) + "<span>";
        }
        
        // Html.fromHtml turns the span and font markup into styled text, so only the connected
        // label shows in colour.
        status.setText(Html.fromHtml(netState));
        
        // Every branch sets the same account-row text; the branches differ only in the
        // registration call. With needreg set and regid -1, StartService.registerSipCall runs.
        // With needreg 0, Luncher.getSipRegister runs on every tick.
        if ( needreg != 0 )
        {
        	Log.d(TAG, "needreg != 0");
        	setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
        	if ( regid != -1 && ( mobile.toString().equals("CONNECTED") || wifi.toString().equals("CONNECTED") ) )
        	{
        		Log.d(TAG, "regid !=-1");
        		setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
        	}
        	else if ( regid == -1 )
        	{
        		StartService.registerSipCall();
        	}
        }
        else
        {
        	setting_sip_account_area.setText(getText(R.string.Sip_Account_buy_credit));
        	Luncher.getSipRegister();
        }
        
        // The balance is shown with a ': $' prefix only when Luncher holds a non-empty value.
        if ( sip_balance != null && !"".equals(Luncher.sipaccountOverage) )
        	sip_balance.setText(": $" + Luncher.sipaccountOverage);
	}
	
	/**
	 * Dismisses and drops every popup and dialog this activity may own, and clears web_display and
	 * menu_display with them. Without this, the back and menu keys would later act on a window
	 * that is gone.
	 */
	@Override
    protected void onStop()
    {
		super.onStop();
		Log.v(TAG, "onStop()");
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (menuWindow != null) {
			menuWindow.dismiss();
			menuWindow = null;
			web_display = false;
		}
		
		if (reloadWindow != null) {
			reloadWindow.dismiss();
			reloadWindow = null;
			menu_display = false;
		}
		
		if (sampleRateDialog != null) {
			sampleRateDialog.dismiss();
			sampleRateDialog = null;
		}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
		Log.v(TAG, "onDestroy()");
		// After this, static callers such as Resume have no activity to use.
		settingsActivity = null;
    }
    
    private void initMainView() {
        // Both pages are inflated anew on each call; accountInfo_view is the page
        // backToAccountInfo shows.
        setting_view = flater.inflate(R.layout.settings, null);
        accountInfo_view = flater.inflate(R.layout.register, null);
        // The activity-level findViewById calls below only work once setting_view is the content
        // view.
        setContentView(setting_view);

        sound = (TextView) findViewById(R.id.setting_sound);
        help = (TextView) findViewById(R.id.setting_help);
        status = (TextView) findViewById(R.id.setting_status);
        invite = (TextView) findViewById(R.id.setting_invite);
        about = (TextView) findViewById(R.id.setting_about);
        setting_sip_account = (LinearLayout) findViewById(R.id.setting_sip_account);
        setting_sip_account_area = (TextView) findViewById(R.id.setting_sip_account_area);
        resetAccount = (TextView) setting_view.findViewById(R.id.setting_reset);
        btn_exit = (Button) setting_view.findViewById(R.id.btn_exit);

        // Each page-opening click keeps the same order: build the page, slide the old view out,
        // set the new content view and slide it in. It then tells Luncher the new title and page
        // and records the page, so back handling and Resume know what to animate out.
        sound.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
				initSoundView();
				setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				setContentView(sound_view);
				sound_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_SOUND);
		    	Luncher.settings_current_page = Luncher.SETTING_SOUND;
		    	currentview=sound_view;
		    	Luncher.settingCurrentView=sound_view;
		    }
        });
        help.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
				initHelpView();
				setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				setContentView(help_view);
				help_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_HELP);
		    	Luncher.settings_current_page = Luncher.SETTING_HELP;
		    	currentview=help_view;
		    }
        });
        // Opens a chooser for a plain-text send with the invite subject and body from string
        // resources and an empty CC extra.
        invite.setOnClickListener(new OnClickListener() {
		    @Override
				public void onClick(View v) {
				strEmailSubject =getString(R.string.Subject);
				Intent mEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
				strEmailBody =getString(R.string.Invite);
				 Log.d(TAG,strEmailBody);
				 mEmailIntent.setType("text/plain");
				 mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
				 mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strEmailSubject);
				 mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strEmailBody);
				 startActivity(Intent.createChooser(mEmailIntent,getResources().getString(R.string.Str_message)));
				
		    }
        });
        about.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	// The about page is inflated fresh on each click and has no listeners of its own.
		    	about_view = flater.inflate(R.layout.setting_about, null);		
				setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				setContentView(about_view);
				about_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_ABOUT);
		    	Luncher.settings_current_page = Luncher.SETTING_ABOUT;
		    	currentview=about_view;
		    }
        });
        // Opens the recharge page built by initRechargeView.
        setting_sip_account.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
                initRechargeView();
				setting_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				setContentView(recharge_view);
				recharge_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
		    	Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
		    	currentview=recharge_view;
		    	Luncher.settingCurrentView=recharge_view;
		    }
        });
        resetAccount.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
				// Asks for confirmation first; Cancel does nothing and leaves all stored data in
				// place.
				AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
				builder.setMessage(getString(R.string.reset_account_info))
						.setPositiveButton(getString(R.string.Reset),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The reset runs in order: mark Luncher and RegActivity
										// state, clear notifications, blank the account and SIP
										// stores, and stop listening. It then starts the
										// background server check and message deletion, finishes
										// Luncher and launches Start.
										Luncher.handlerToWhere = Luncher.RESET;
										Luncher.accountIsValid = false;
										Luncher.isAccountFromResetOrReregister = Luncher.RESET;

										NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
										mNM.cancelAll();
										Luncher.myLocalID = -1;
										RegActivity.ADD_RESPONSE = -3;
										
										Log.d(TAG, "reset all account");
                                        // Account keys are blanked, except accountid and LOG_FLAG,
                                        // which become '-1', and REG_TIME, which becomes 0. commit
                                        // writes synchronously before the next steps run.
                                        preferences.edit()
                                                   .putString("phone_email", "")
                                                   .putString("fname", "")
                                                   .putString("lname", "")
                                                   .putString("email", "")
                                                   .putString("code", "")
                                                   .putString("displayname", "")
                                                   .putString("accountid", "-1")
                                                   .putString("LOG_FLAG", "-1")
                                                   .putInt("REG_TIME", 0)  
                                                   .commit();
                                       
 				                Luncher.sipaccountOverage = "";
                                // SIP keys return to defaults. regid -1 and needreg 0 mark the
                                // account as not registered, timeout becomes 300, nat becomes 1,
                                // and the other strings and numbers are cleared.
                                sipPreferences.edit()
                                              .putString("domain","")
                                              .putString("username","")
                                              .putString("password","")
                                              .putString("authuser","")
                                              .putString("displayname","")
                                              .putString("proxyserver","")
                                              .putInt("timeout",300)
                                              .putString("voicemail","")
                                              .putString("phonenumber","")
                                              .putInt("nat",1)
                                              .putString("prefixtext","")
                                              .putInt("regid",-1)
                                              .putInt("needreg",0)
                                              .putInt("priority",0)
                                              .putInt("prefix",0)
                                              .putInt("ringtone",0)
                                              .commit();
                                ((StartService) StartService.context).stopListening();
                                // resetAccountCheck does an HTTPS request, so it runs here off the
                                // main thread, before the message deletes. It opens its own
                                // database helper, while dbM is recreated if the exit path left it
                                // null.
                                new AsyncTask<Object, Object, Object>(){
	              					
	              					@Override
	              					protected Object doInBackground(Object... params) {
	              						resetAccountCheck();
	              						if(dbM == null)
	              							dbM = new DatabaseManager(Settings.this);
	              						dbM.deleteMessages();
	              	   		            dbM.deleteMsgDetails();
	              						return true;
	              					}
		 
		 
	              				}.execute();
                                
 				                     
				            	Log.d(TAG, "log_flag = " + preferences.getString("LOG_FLAG", ""));
				            	// Luncher is finished and Start is launched from this activity's
				            	// context; the background task keeps running after this point.
				            	final Intent intent = new Intent(settingsActivity, Start.class);
				            	Luncher.luncherActivity.finish();
	                			Settings.this.startActivity(intent);
	                			  			            	
							}
						}).setNegativeButton(getString(R.string.Cancel),
						
		            	
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
										int which) {
									
							}
						});

				builder.create().show();
		    }
        });
        btn_exit.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
				Log.e("ZJ", String.valueOf(general.isInCall()));
				String message = (String)getText(R.string.Leave);
		    	if ( general.isInCall() )
		    		message = (String)getText(R.string.Leave_confirm);
		    	new AlertDialog.Builder(Settings.this).setMessage(message)
					.setNegativeButton(R.string.No,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						}
					).setPositiveButton(R.string.YES,
	                	new DialogInterface.OnClickListener() {
	                		public void onClick(DialogInterface dialog, int whichButton)
	                		{
								NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
								mNM.cancelAll();
				    			// The call is hung up only when general reports a call and
				    			// DialPadActivity marks it as a phone call.
				    			if ( general.isInCall() && DialPadActivity.isPhoneCall )
				    	    	{
				    	    		general.getInstance().HangUp();
				    	    		
				    	    	}
				    			// Message status is updated before the database is closed, and dbM
				    			// is then nulled so any later user recreates it.
				    			if(dbM == null)
									dbM = new DatabaseManager(Settings.this);
								dbM.updateMsgsStatus();
								dbM.close();
								dbM = null;
								
                	    		// Both services are stopped before killProcess ends the app's
                	    		// process.
                	    		stopService(new Intent(Settings.this, StartService.class));
								stopService(new Intent(Settings.this, EasytalkService.class));
	                	    	
				    	    	android.os.Process.killProcess(android.os.Process.myPid());   
				    	    	System.gc();
							}
						}
    				).show();
		    }
        });
    }
	
	private void initSoundView() {
		// The sound page is rebuilt on every visit, so its listeners and both spinner adapters are
		// created again each time.
		sound_view = flater.inflate(R.layout.setting_sound, null);
		general_accountInfo = (TextView) sound_view.findViewById(R.id.account_info);
		
		reloadContacts = (TextView) sound_view.findViewById(R.id.account_contacts);

		ringingCheck = (CheckBox) sound_view.findViewById(R.id.ringing_checkbox);
        messagesCheck = (CheckBox) sound_view.findViewById(R.id.messages_checkbox);
        vibrationCheck = (CheckBox) sound_view.findViewById(R.id.vibration_checkbox);

        ringtone = (Spinner) sound_view.findViewById(R.id.ringtone_spinner);
        // Spinner positions 0 to 4 match the five ringtones playRingtone handles.
        String []strRingtone = getResources().getStringArray(R.array.ringtone_list);
        rtArrayAdapter = new ArrayAdapter<String>(this,
        			android.R.layout.simple_spinner_item, strRingtone);
        ringtone.setAdapter(rtArrayAdapter);
        
        sampleRates = (Spinner) sound_view.findViewById(R.id.sample_rate_spinner);	
        // strSampleRates backs the spinner adapter, so writing index 6 changes the label shown for
        // position 6, the custom rate.
        strSampleRates = getResources().getStringArray(R.array.samplerates_list);
        srArrayAdapter = new ArrayAdapter<String>(settingsActivity,
    			android.R.layout.simple_spinner_item, strSampleRates);
        sampleRates.setAdapter(srArrayAdapter);
        
        // Reset before the saved ringtone is selected below, so the callback that this selection
        // causes is skipped.
        ringtoneSelections = 0;
		general_accountInfo.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	RegActivity.isRegister = false;
		    	Settings.this.startActivity(new Intent(Settings.settingsActivity, RegActivity.class));
		    }
		});
		
		reloadContacts.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	reloadContacts(v);
		    }
		});
		
		// Each switch is stored as 1 for on and 0 for off. When nothing is stored, ringing and
		// messages default to on and vibration to off.
		ringingMode = spSoundSetting.getInt("RINGING MODE", 1);
        if ( ringingMode == 1 )
        {
        	ringingCheck.setChecked(true);
        	ringingCheck.setText(R.string.ON);
        }
        else
		{
			ringingCheck.setChecked(false);
			ringingCheck.setText(R.string.OFF);
		}
        
        ringingCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
		        	ringingCheck.setText(R.string.ON);
		        	spSoundSetting.edit().putInt("RINGING MODE", 1).commit();
		        	Log.d(TAG, TAG + " : " + "RINGING MODE" + " is ON");
				}
				else {
		        	ringingCheck.setText(R.string.OFF);
		        	Log.d(TAG, TAG + " : " + "RINGING MODE" + " is OFF");
		        	spSoundSetting.edit().putInt("RINGING MODE", 0).commit();
		        }
			}
		});
		
		messagesMode = spSoundSetting.getInt("MESSAGES MODE", 1);
        if ( messagesMode == 1 )
        {
        	messagesCheck.setChecked(true);
        	messagesCheck.setText(R.string.ON);
        }
        else
		{
			messagesCheck.setChecked(false);
			messagesCheck.setText(R.string.OFF);
		}
        
        messagesCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					messagesCheck.setText(R.string.ON);
		        	Log.d(TAG, TAG + " : " + "MESSAGES MODE" + " is ON");
		        	spSoundSetting.edit().putInt("MESSAGES MODE", 1).commit();
				}
				else {
					messagesCheck.setText(R.string.OFF);
		        	Log.d(TAG, TAG + " : " + "MESSAGES MODE" + " is OFF");
		        	spSoundSetting.edit().putInt("MESSAGES MODE", 0).commit();
		        }
	    	}
		});
		
		vibrationMode = spSoundSetting.getInt("VIBRATION MODE", 0);
		if ( vibrationMode == 1 )
		{
			vibrationCheck.setChecked(true);
			vibrationCheck.setText(R.string.ON);
		}
		else
		{
			vibrationCheck.setChecked(false);
			vibrationCheck.setText(R.string.OFF);
		}
        
        vibrationCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
	        		vibrationCheck.setText(R.string.ON);
	        		spSoundSetting.edit().putInt("VIBRATION MODE", 1).commit();
	        		Log.d(TAG, TAG + " : " + "VIBRATION MODE" + " is ON");
				}
				else {
	        		vibrationCheck.setText(R.string.OFF);
	        		spSoundSetting.edit().putInt("VIBRATION MODE", 0).commit();
	        		Log.d(TAG, TAG + " : " + "VIBRATION MODE" + " is OFF");
				}
			}
		});
		
		// Stored indices 0 to 4 select that ringtone; anything else, for example 9, falls back to
		// position 0.
		ringtoneIndex = spSoundSetting.getInt("RINGTONE", 0);
		switch (ringtoneIndex) {
			case 0: ringtone.setSelection(0); break;
			case 1: ringtone.setSelection(1); break;
			case 2: ringtone.setSelection(2); break;
			case 3: ringtone.setSelection(3); break;
			case 4: ringtone.setSelection(4); break;
			default: ringtone.setSelection(0); break;
		}
		
		ringtone.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// the first call comes from the initial selection and plays nothing
				if( ringtoneSelections != 0 ) {
					Log.d(TAG, TAG + " : " + "RINGTONE" + " is " + parent.getItemAtPosition(position).toString());
					// A real user choice is stored and previewed through playRingtone.
					spSoundSetting.edit().putInt("RINGTONE", position).commit();
					playRingtone(position);	
				}
				ringtoneSelections++;	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, ringtone 0 is stored.
				Log.d(TAG, TAG + " : " + "RINGTONE" + " is " + parent.getItemAtPosition(0).toString());
				spSoundSetting.edit().putInt("RINGTONE", 0).commit();	
			}		
		});
		
		// Loads the stored index and custom rate. The custom rate defaults to '0000', which parses
		// to 0 if position 6 is applied.
		sampleRateIndex = spSampleRateSetting.getInt("SAMPLERATE", 0);
        Luncher.otherSampleRate = spSampleRateSetting.getString("OTHERSAMPLERATE", "0000");
        strSampleRates[6] = Luncher.otherSampleRate;
        // Indices outside 0 to 6 are reset to 0. The spinner therefore never starts on position 7,
        // which would open the custom-rate dialog.
        if ( (sampleRateIndex < 0) || (sampleRateIndex > 6) )
        	sampleRateIndex = 0;
		sampleRates.setSelection(sampleRateIndex);
		sampleRates.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 7 is not a rate: it only opens the custom-rate dialog, and both
				// sampleRateIndex and the stored index stay as they were.
				if (position != 7) {
					sampleRateIndex = position;
					spSampleRateSetting.edit().putInt("SAMPLERATE", position).commit();
		        	Log.d("Settings", "defaultSampleRate = " + general.samplerate);
		        	int rate;
		        	// Positions map to rates as follows. 0 uses the device's native output rate
		        	// for the voice-call stream, 1 to 5 are fixed rates from 44100 down to 8000
		        	// Hz, 6 parses the custom string, and any other position keeps
		        	// general.samplerate.
		        	switch (position) {
			        	case 0:
			        		rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
			        		break;
			        		
			        	case 1:
			        		rate = 44100;
			        		break;
			        		
			        	case 2:
			        		rate = 22050;
			        		break;
			        		
			        	case 3:
			        		rate = 16000;
			        		break;
			        		
			        	case 4:
			        		rate = 11025;
			        		break;
			        		
			        	case 5:
			        		rate = 8000;
			        		break;
			        		
			        	case 6:
			        		rate = Integer.parseInt(strSampleRates[6]);
			        		break;
			        		
			        	default:
			        		rate = general.samplerate;
			        		break;
		        	}
		        	// setSampleRate returns the rate it replaced, which is only logged.
		        	int oldRate = general.setSampleRate(rate);
		        	Log.d(TAG, TAG + ": old sample rate = " + oldRate + ", new sample rate = " + rate);
				}
				else {
					sampleRateDialog = createSampleRateDialog();
					Log.v(TAG, "sampleRateDialog = " + sampleRateDialog);
					sampleRateDialog.show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// When nothing is selected, index 0 is stored but no rate is applied.
				Log.d(TAG, TAG + ": sample rate = " + parent.getItemAtPosition(0).toString());
				spSampleRateSetting.edit().putInt("SAMPLERATE", 0).commit();
			}
		});
	}
	
	/**
	 * Builds the recharge chooser with three routes and a back button. It is rebuilt each time it
	 * is opened, from either the main page or the account page.
	 */
	private void initRechargeView() {
		recharge_view = flater.inflate(R.layout.setting_recharge, null);
		setting_recharge_et = (LinearLayout) recharge_view.findViewById(R.id.setting_recharge_et);
		setting_recharge_pp = (LinearLayout) recharge_view.findViewById(R.id.setting_recharge_pp);
		setting_recharge_ap = (LinearLayout) recharge_view.findViewById(R.id.setting_recharge_ap);
		button_recharge_back = (Button) recharge_view.findViewById(R.id.button_recharge_back);
		button_recharge_back.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				((ViewGroup)Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();  
				Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				Luncher.handleCallCardbackInputHide();
		    }
		});
		// This route only shows its page; nothing on it is wired here.
		setting_recharge_et.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	recharge_et_view = flater.inflate(R.layout.setting_recharge_et, null);
		    	recharge_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
		    	setContentView(recharge_et_view);
		    	recharge_et_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
		    	((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
		    	Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
		    	currentview=recharge_et_view;
		    	Luncher.settingCurrentView=recharge_et_view;
		    }
		});
		// The content view is set first because initPaypalRecharge looks up views in
		// recharge_pp_view and shows a progress dialog over it.
		setting_recharge_pp.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	recharge_pp_view = flater.inflate(R.layout.setting_recharge_pp, null);
		    	recharge_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
		    	setContentView(recharge_pp_view);
		    	recharge_pp_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
		    	((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
		    	Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
		    	currentview=recharge_pp_view;
		    	Luncher.settingCurrentView=recharge_pp_view;
		    	initPaypalRecharge();
		    }
		});
		setting_recharge_ap.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	recharge_ap_view = flater.inflate(R.layout.setting_recharge_ap, null);
		    	recharge_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
		    	setContentView(recharge_ap_view);
		    	recharge_ap_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
		    	((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
		    	Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
		    	currentview=recharge_ap_view;
		    	Luncher.settingCurrentView=recharge_ap_view;
		    	// Binds the Alipay rows after the page is on screen, in the same order as the
		    	// PayPal route.
		    	initAlipayRecharge();
		    }
		});
	}
	
	/**
	 * Each help row stores its page number, then calls onKeyDown with the menu key code and a null
	 * event. With web_display false that call opens showHelp, and the menu branch never reads the
	 * event.
	 */
	private void initHelpView() {
		help_view = flater.inflate(R.layout.setting_help, null);
		help_faq = (TextView) help_view.findViewById(R.id.help_faq);
		help_facebook = (TextView) help_view.findViewById(R.id.help_facebook);
		help_twitter = (TextView) help_view.findViewById(R.id.help_twitter);
		help_like = (TextView) help_view.findViewById(R.id.help_like);
		
		help_faq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help_number=1;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});

		help_facebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help_number=2;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});

		help_twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help_number=3;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});

		help_like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help_number=4;
				onKeyDown(KeyEvent.KEYCODE_MENU, null);
			}
		});
	}
	
	/**
	 * Builds the password-change page fresh, clears its three inputs and reloads regid, username,
	 * displayname and password from the SIP store. The original password is checked against this
	 * stored copy, not against the server.
	 */
	private void initSipPwdChange() {
		sippwdchange_view = flater.inflate(R.layout.sippwdchange, null);
		final TextView sip_account_number = (TextView) sippwdchange_view.findViewById(R.id.sip_account_number);
		final EditText sip_pwd_original = (EditText) sippwdchange_view.findViewById(R.id.sip_pwd_original);
		final EditText sip_pwd_new = (EditText) sippwdchange_view.findViewById(R.id.sip_pwd_new);
		final EditText sip_pwd_new_confirm = (EditText) sippwdchange_view.findViewById(R.id.sip_pwd_new_confirm);
		Button sip_pwd_change_btn = (Button) sippwdchange_view.findViewById(R.id.sip_pwd_change_btn);

		sip_pwd_original.setText("");
		sip_pwd_new.setText("");
		sip_pwd_new_confirm.setText("");
		
		regid = sipPreferences.getInt("regid", -1);
        username = sipPreferences.getString("username", "");
        displayname = sipPreferences.getString("displayname", "");
        password = sipPreferences.getString("password", "");
        
        sip_account_number.setText(username);
        
        sip_pwd_change_btn.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	String pwd_original = sip_pwd_original.getText().toString();
		    	String pwd_new = sip_pwd_new.getText().toString();
		    	String pwd_new_confirm = sip_pwd_new_confirm.getText().toString();
		    	// The checks run in order: any empty field, then a wrong original password, then a
		    	// mismatch between new and confirm. For example, a correct original with new 'abc'
		    	// and confirm 'abd' shows the Attention_17 message and sends nothing.
		    	if ( "".equals(pwd_original) || "".equals(pwd_new) || "".equals(pwd_new_confirm) ) {
		    		Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(),
		    									   getText(R.string.Attention_19).toString());
		    	}
		    	else {
		    		if ( !pwd_original.equals(password) ) {
		    			Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(),
		    							   getText(R.string.Attention_25).toString());
		    		}
		    		else if ( !pwd_new.equals(pwd_new_confirm) ) {
		    			Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(),
		    							   getText(R.string.Attention_17).toString());
		    		}
		    		else {
		    			// The server is asked off the UI thread; its answer is taken on it.
		    			new AsyncTask<Object, Object, Boolean>() {
		    				@Override
		    				protected Boolean doInBackground(Object... params) {
		    					// registerSipAccount blocks on an HTTPS request, so it runs in
		    					// doInBackground, and onPostExecute receives its boolean on the
		    					// main thread.
		    					return registerSipAccount(username, pwd_new);
		    				}
		    				@Override
		    				protected void onPostExecute(Boolean accepted) {
		    		// Only an accepted change is saved locally; after that the page slides back to
		    		// the account page.
		    		if ( accepted ){
		    			sipPreferences.edit()
		    						  .putString("password", pwd_new)
		    						  .commit();
				    	Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(),
				    									   getText(R.string.Attention_26).toString());
				    	sippwdchange_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				    	setContentView(sipaccount_view);
				    	sipaccount_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				    	((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_SIPACCOUNT);
				    	Luncher.settings_current_page = Luncher.SETTING_SIPACCOUNT;
				    	currentview = sipaccount_view;
				    	Luncher.settingCurrentView = sipaccount_view;
				    	// re-register with the new password
				    	regid = general.getInstance().CallRegister(Consts.Https.PHONE_DOMAIN, username, displayname, authuser, pwd_new, "*", proxyserver, timeout, nat);
		    			// The regid returned by the new registration is stored so the status tick
		    			// and onResume read it.
		    			sipPreferences.edit().putInt("regid", regid).commit();
		    		}
		    		else {
			    		// A rejected or failed request keeps the stored password and stays on this
			    		// page.
			    		Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(),
			    									   getText(R.string.Attention_27).toString());
		    		}
		    				}
		    			}.execute();
		    		}
		    	}
		    }
        });
	}
	
	/**
	 * Called from the reset task on a worker thread. It finds the local account row for
	 * AB_ACC_INDEX and returns when there is none. Otherwise it sends the row's acc_id as the num
	 * parameter to the account lookup endpoint; the response and any exception are only logged.
	 */
	private void resetAccountCheck()
	{
		Log.d(TAG,"resetAccountCheck()");
		DatabaseManager manager = new DatabaseManager(this);
		Integer localid = manager
				.getAccountLidInt(Consts.Ints.AB_ACC_INDEX);
		Cursor c = manager.queryAccountItemFromId(localid);

		if (c == null || c.getCount() < 1)
			return;

		String  sid = c.getString(c.getColumnIndex("acc_id"));
		String path = "https://proxy.merchant.example/talksrv/ts_find_account.php";
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("num", sid);
		
		// The cursor and helper are closed before the request, so neither is held open while the
		// network call blocks.
		c.close();
		manager.close();
		try {
			String response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
			Log.d(TAG,"resetAccountCheckResponse = "+response);
		} catch (Exception e) {
			Log.d(TAG,"resetAccountCheckException");
			e.printStackTrace();
		}
	}
	
	private void initPaypalRecharge() {
		setting_paypal_2_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_10_layout);
		setting_paypal_5_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_20_layout);
		setting_paypal_10_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_50_layout);
		setting_paypal_15_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_100_layout);
		setting_paypal_20_layout = (LinearLayout) recharge_pp_view.findViewById(R.id.setting_paypal_200_layout);
		button_pp_back = (Button) recharge_pp_view.findViewById(R.id.button_pp_back);
		button_pp_back.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				((ViewGroup)Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();  
				Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				Luncher.handleCallCardbackInputHide();
		    }
		});
		// Initializes the PayPal library off the main thread and reports back through mHandler, so
		// setupButtons or showFailure then run on the main thread.
		Thread libraryInitializationThread = new Thread() {
			public void run() {
				PayPal pp = PayPal.getInstance();
				if(pp == null) { // initialize the library only once
					pp = PayPal.initWithAppID(settingsActivity, appID,
							server); 
					// The library language is built as language_country from the default locale;
					// for example, 'de' and 'DE' give 'de_DE'.
					String lang = Locale.getDefault().getLanguage() + "_"
									+ Locale.getDefault().getCountry();
					pp.setLanguage(lang); // Sets the language for the library.
					Log.i("test", "pp.setLanguage(lang) : " + lang);
					pp.setFeesPayer(0);
					// Set to true if the transaction will require shipping.
					pp.setShippingEnabled(false);
					pp.setDynamicAmountCalculationEnabled(false);
					// URL the buyer's browser is redirected to after a successful payment.
					pp.setReturnUrl("www.merchant.example");
					pp.setPINCreated(false); 
				}
				// Checked even when the instance already existed, so reopening the page posts
				// success or failure again.
				if(PayPal.getInstance().isLibraryInitialized())
					mHandler.sendEmptyMessage(INITIALIZE_SUCCESS);
				else	
					mHandler.sendEmptyMessage(INITIALIZE_FAILURE);
			}
		};
		libraryInitializationThread.start();

		// Shown after the thread starts. This method runs on the main thread, so mHandler cannot
		// handle the init result until it returns, and the dialog already exists when setupButtons
		// or showFailure dismisses it.
		progressDialog = ProgressDialog.show(this, null, getText(R.string.init_paypal).toString());
		// close the progress dialog after 30 seconds at the latest
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The timer thread does not touch the dialog; it posts PROCESSDIALOG_STATE and the
				// handler dismisses the dialog on the main thread.
				Message msg = new Message();
				msg.what = PROCESSDIALOG_STATE;
				mHandler.sendMessage(msg);
			}
		}, 30000);
	}
	
	private void initAlipayRecharge() {
		setting_alipay_10_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_10_layout);
		setting_alipay_30_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_30_layout);
		setting_alipay_50_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_50_layout);
		setting_alipay_100_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_100_layout);
		setting_alipay_150_layout = (LinearLayout) recharge_ap_view.findViewById(R.id.setting_alipay_150_layout);
		button_ap_back = (Button) recharge_ap_view.findViewById(R.id.button_ap_back);
		
		// One VnetPaypal instance serves all five rows, and each row passes its label string and
		// amount text to initAlipay. The handler's request case calls VnetPaypal.closeProgress
		// when a result string arrives.
		final VnetPaypal vp = new VnetPaypal(settingsActivity);
		setting_alipay_10_layout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_10).toString(), "0.01");
		    }
		});
		setting_alipay_30_layout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_30).toString(), "0.01");
		    }
		});
		setting_alipay_50_layout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_50).toString(), "0.01");
		    }
		});
		setting_alipay_100_layout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_100).toString(), "99.99");
		    }
		});
		setting_alipay_150_layout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	vp.initAlipay(settingsActivity.getText(R.string.Recharge_Alipay_150).toString(), "149.99");
		    }
		});
		// Same back behaviour as the other recharge pages.
		button_ap_back.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				((ViewGroup)Luncher.mWin.findViewById(Luncher.titleContainerId)).removeAllViews();  
				Luncher.mWin.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.xml.title_settings);
				Settings.Resume();
				Luncher.handleCallCardbackInputHide();
		    }
		});
	}

    /**
     * Runs on the main thread after INITIALIZE_SUCCESS. For each of the five layouts it gets a
     * checkout button from the library and wires it to build a payment and start checkout with the
     * request code. It inserts each button at child index 1, so each layout must already hold at
     * least one child.
     */
    public void setupButtons() {
    	PayPal pp = PayPal.getInstance();
    	recharge_2_payment = pp.getCheckoutButton(this, 0, 0);
    	recharge_2_payment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button builds its payment from an amount string and an hours description;
				// the checkout result comes back through onActivityResult.
				PayPalPayment payment = getPayment("1.99","2 hours");
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
				startActivityForResult(checkoutIntent, request);
			}
		});
        setting_paypal_2_layout.addView(recharge_2_payment,1);
        
    	recharge_5_payment = pp.getCheckoutButton(this, 0, 0);
    	recharge_5_payment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PayPalPayment payment = getPayment("4.99","5 hours");
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
				startActivityForResult(checkoutIntent, request);
			}
		});
        setting_paypal_5_layout.addView(recharge_5_payment,1);
        
        recharge_10_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_10_payment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PayPalPayment payment = getPayment("9.99","10 hours");
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
				startActivityForResult(checkoutIntent, request);
			}
        });
        setting_paypal_10_layout.addView(recharge_10_payment,1);
        
        recharge_15_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_15_payment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PayPalPayment payment = getPayment("14.99","15 hours");
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
				startActivityForResult(checkoutIntent, request);
			}
		});
        setting_paypal_15_layout.addView(recharge_15_payment,1);
        
        recharge_20_payment = pp.getCheckoutButton(this, 0, 0);
        recharge_20_payment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PayPalPayment payment = getPayment("19.99","20 hours");
				Intent checkoutIntent = PayPal.getInstance().checkout(payment, settingsActivity, new ResultDelegate());
				startActivityForResult(checkoutIntent, request);
			}
		});
        setting_paypal_20_layout.addView(recharge_20_payment,1);
        // Only dismissed here, and the field keeps the closed dialog until onStop. The 30-second
        // timeout skips it because it is no longer showing.
        if(progressDialog != null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        }
    }

	/**
	 * Runs on the main thread after INITIALIZE_FAILURE. It closes the progress dialog and shows
	 * the init failure message; no checkout buttons are added.
	 */
	public void showFailure() {
		if(progressDialog != null && progressDialog.isShowing()){
        progressDialog.dismiss();
        }
		Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(), getText(R.string.init_paypal_fail).toString());
	}

	/**
	 * Builds a USD payment whose subtotal BigDecimal parses from the amount string, so '4.99'
	 * stays exactly 4.99. The description becomes 'Recharge:$4.99', and the custom id is
	 * Luncher.myLocalID as text, which is '-1' after a reset.
	 */
	private PayPalPayment getPayment(String amount, String desc) {
		PayPalPayment payment = new PayPalPayment();		
		payment.setCurrencyType("USD");
		payment.setRecipient("payments@merchant.example");
		payment.setSubtotal(new BigDecimal(amount));		
		payment.setPaymentType(1);
		payment.setMerchantName("EasyTalk");
		payment.setDescription("Recharge:$"+amount);
		payment.setCustomID(Integer.toString(Luncher.myLocalID));
		payment.setIpnUrl("http://www.merchant.example/");
		payment.setMemo("Phone call credit $"+amount+" up to " + desc + " talking credit, check out http://www.merchant.example for actual rates." );

		return payment;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {		
    	// Only PayPal checkout results are handled. RESULT_OK, RESULT_CANCELED and result code 2
    	// each store a title, info and extra in the static result fields and show a dialog; other
    	// codes show nothing.
    	if (requestCode == request) {
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				resultTitle = "SUCCESS";
				resultInfo = "You have successfully completed your phone recharge!";
				// On success the extra holds the pay key, which is appended to the transaction
				// text in the dialog.
				resultExtra = data.getStringExtra("com.paypal.android.PAY_KEY");
				Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Successed).toString(), 
						getText(R.string.Recharge_Suc_Description).toString() + getText(R.string.Recharge_Suc_Transaction).toString() + resultExtra);
				Log.i("test", "Recharge SUCCESS \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
				break;
			case Activity.RESULT_CANCELED:
				resultTitle = "CANCELED";
				resultInfo = "The transaction has been cancelled.";
				resultExtra = "";
				Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Canceled).toString(), 
										 getText(R.string.Recharge_Can_Description).toString());
				Log.i("test", "Recharge CANCELED \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
				break;
			case 2:
				resultTitle = "FAILURE";
				// On failure, info and extra hold the library's error message and error id.
				resultInfo = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				resultExtra = data.getStringExtra("com.paypal.android.ERROR_ID");
				Consts.Methods.showDialog(settingsActivity, getText(R.string.Recharge_Failed).toString(), 
										 resultInfo + "\n" + getText(R.string.Recharge_Fai_Error).toString() + resultExtra);
				Log.i("test", "Recharge FAILURE \n" + "resultInfo = " + resultInfo + "; resultExtra = " + resultExtra);
				break;
			}
	
			// After any result with this request code, all five checkout buttons made by
			// setupButtons get updateButton.
			recharge_2_payment.updateButton();
			recharge_5_payment.updateButton();
	        recharge_10_payment.updateButton();
	        recharge_15_payment.updateButton();
	        recharge_20_payment.updateButton();			
		}
    }  
    

    /**
     * Builds the account page. The register and login buttons swap which fields are shown and set
     * sipBtnAction. The change-password row opens initSipPwdChange only while a session exists,
     * and the recharge row opens the recharge chooser. onCreate calls this, and onResume calls it
     * again while regid is -1.
     */
    private void initSipAccount() {
    	sipaccount_view = flater.inflate(R.layout.sipaccount, null);
    	sip_register_login = (LinearLayout) sipaccount_view.findViewById(R.id.sip_register_login);
		button_sip_register = (Button) sipaccount_view.findViewById(R.id.button_sip_register);
		button_sip_login = (Button) sipaccount_view.findViewById(R.id.button_sip_login);
		sip_account_detail = (LinearLayout) sipaccount_view.findViewById(R.id.sip_account_detail);
		sip_pwd_tv = (TextView) sipaccount_view.findViewById(R.id.sip_pwd_tv);
		sip_pwd_confirm_tv = (TextView) sipaccount_view.findViewById(R.id.sip_pwd_confirm_tv);
		sip_num_1 = (EditText) sipaccount_view.findViewById(R.id.sip_num);
		sip_pwd_2 = (EditText) sipaccount_view.findViewById(R.id.sip_pwd);
		sip_pwd_confirm = (EditText) sipaccount_view.findViewById(R.id.sip_pwd_confirm);
		sip_display_linear = (LinearLayout) sipaccount_view.findViewById(R.id.sip_display_linear);
		sip_display_number=(TextView) sipaccount_view.findViewById(R.id.sip_display_number);
		recharge_tv = (TextView) sipaccount_view.findViewById(R.id.recharge_tv);
		recharge = (LinearLayout) sipaccount_view.findViewById(R.id.setting_account_recharge);
		sip_balance = (TextView) sipaccount_view.findViewById(R.id.setting_sip_balance);
		sip_change_pwd = (TextView) sipaccount_view.findViewById(R.id.sip_change_pwd);
		linear_change_pwd = (LinearLayout) sipaccount_view.findViewById(R.id.linear_change_pwd);
		
		// The register and login block, the change-password row and the recharge widgets start
		// hidden; later lines show the recharge widgets again.
		sip_register_login.setVisibility(View.GONE);
		linear_change_pwd.setVisibility(View.GONE);
		recharge_tv.setVisibility(View.GONE);
		recharge.setVisibility(View.GONE);
		
		if ( !"".equals(Luncher.sipaccountOverage) )
			sip_balance.setText(": $"+Luncher.sipaccountOverage);
		
		button_sip_register.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
				sip_register_login.setVisibility(View.GONE);
		    	sip_account_detail.setVisibility(View.VISIBLE);
		    	// Shows the stored phone or email from the account store, or Luncher.myLocalName
		    	// when none is stored.
		    	sip_display_number.setText(preferences.getString("phone_email", Luncher.myLocalName));
		    	sip_num_1.setVisibility(View.GONE);
		    	sip_pwd_2.setVisibility(View.VISIBLE);
		    	sip_pwd_tv.setVisibility(View.VISIBLE);
		    	sip_pwd_confirm.setVisibility(View.VISIBLE);
		    	sip_pwd_confirm_tv.setVisibility(View.VISIBLE);
		    	sipBtnAction = 1;
		    }
		});
		
		button_sip_login.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
				sip_register_login.setVisibility(View.GONE);
		   		sip_account_detail.setVisibility(View.VISIBLE);
		    	sip_display_linear.setVisibility(View.GONE);
		    	sip_num_1.setVisibility(View.VISIBLE);
		    	sip_pwd_2.setVisibility(View.VISIBLE);
		    	sip_pwd_tv.setVisibility(View.VISIBLE);
		    	sip_pwd_confirm.setVisibility(View.GONE);
		    	sip_pwd_confirm_tv.setVisibility(View.GONE);
		    	sipBtnAction = 2;
		    }
		});
		
        // These fields are read once per build, while networkAndPhoneStatus rereads regid and
        // needreg on each tick.
        regid = sipPreferences.getInt("regid", -1);
        needreg = sipPreferences.getInt("needreg", 0);
        username = sipPreferences.getString("username", "");
        displayname = sipPreferences.getString("displayname", "");

        sip_num_1.setVisibility(View.GONE);
    	sip_pwd_2.setVisibility(View.GONE);
    	sip_pwd_tv.setVisibility(View.GONE);
    	sip_pwd_confirm.setVisibility(View.GONE);
    	sip_pwd_confirm_tv.setVisibility(View.GONE);
    	sip_display_number.setText(preferences.getString("phone_email", Luncher.myLocalName));
    	recharge_tv.setVisibility(View.VISIBLE);
    	recharge.setVisibility(View.VISIBLE);
    	
    	sip_change_pwd.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	// Password change needs both the TCP connection flag and a session. Otherwise the
		    	// Attention_13 message is shown and the page stays.
		    	if (general.tcpConnected && (general.session != null) ) {
	                initSipPwdChange();
	                sipaccount_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
	                setContentView(sippwdchange_view);
	                sippwdchange_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
	                ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_SIPPWDCHANGE);
	    	    	Luncher.settings_current_page = Luncher.SETTING_SIPPWDCHANGE;
	    	    	currentview = sippwdchange_view;
	    	    	Luncher.settingCurrentView=sippwdchange_view;
		    	} else {
		    		Consts.Methods.showDialog(settingsActivity, getText(R.string.Attention).toString(), 
		    									   getText(R.string.Attention_13).toString());
		    	}
		    }
		});
		
		recharge.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	initRechargeView();
				sipaccount_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_right));
				setContentView(recharge_view);
				recharge_view.startAnimation(AnimationUtils.loadAnimation(Settings.this, R.anim.slide_left));
				((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_RECHARGE);
		    	Luncher.settings_current_page = Luncher.SETTING_RECHARGE;
		    	currentview=recharge_view;
		    	Luncher.settingCurrentView=recharge_view;
		    }
		});
    }
    
    /**
     * Plays one ringtone preview through the speakerphone. RINGVOLUMN (default 1) goes to
     * setVolume, whose scale runs from 0.0 to 1.0, so 1 means full volume. Each call creates its
     * own MediaPlayer, which stops and releases itself when playback completes.
     */
    private void playRingtone(int index) {
		AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
		int ring_volumn = spSoundSetting.getInt("RINGVOLUMN", 1);
		
		int ring = 0;
		// Indices 0 to 4 pick the raw resources ringin to ringin4, matching the ringtone spinner
		// positions.
		switch (index) {
    		case 0: ring = R.raw.ringin; Log.d(TAG, "playRingtone : Classic"); break;
    		case 1: ring = R.raw.ringin1; Log.d(TAG, "playRingtone : Wolf Howling"); break;
    		case 2: ring = R.raw.ringin2; Log.d(TAG, "playRingtone : Light"); break;
    		case 3: ring = R.raw.ringin3; Log.d(TAG, "playRingtone : Trick Or Treat"); break;
    		case 4: ring = R.raw.ringin4; Log.d(TAG, "playRingtone : Happy"); break;
    		default: break;
		}
		
		final MediaPlayer mMediaPlayer = MediaPlayer.create(this, ring);
		mMediaPlayer.setVolume(ring_volumn, ring_volumn);
		mMediaPlayer.start();
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		});
	}
    
    /**
     * Starts the repeating status refresh, with the first tick at once and then every 3000 ms. The
     * old timer is cancelled first, so at most one runs.
     */
    public static void checkInternet() {  
		if(timer != null){
			timer.cancel();
		}
		// refresh the network status every 3 seconds
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's thread, so it only posts NETWORK_STATE, and
				// mHandler does the view work on the main thread.
				Message msg = new Message();
				msg.what = NETWORK_STATE;
				mHandler.sendMessage(msg);
			}
		}, 0, 3000);
	}  
    
    /**
     * Builds the custom sample-rate dialog, prefilled with the current custom rate. Yes accepts
     * any text Integer.parseInt takes, such as '12000' or '-5'.
     */
    public AlertDialog createSampleRateDialog() {
		Log.v(TAG, "createSampleRateDialog()");
		View view = LayoutInflater.from(this).inflate(R.layout.setting_sample_rate_dia, null);
		final EditText inputSR = (EditText) view.findViewById(R.id.sample_rate_edit);
		inputSR.setText(Luncher.otherSampleRate);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle(getString(R.string.input_sample_rate));
		builder.setNeutralButton(getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Text that is no number is taken as No.
						try {
							Integer.parseInt(inputSR.getText().toString());
						} catch (NumberFormatException e) {
							sampleRates.setSelection(sampleRateIndex);
							return;
						}
						// A valid entry stores index 6 and the text, updates the label for
						// position 6 through the adapter, moves the spinner to 6 and applies the
						// rate. For '12000', setSampleRate(12000) runs.
						spSampleRateSetting.edit().putInt("SAMPLERATE", 6).commit();
				
						Luncher.otherSampleRate = inputSR.getText().toString();
						spSampleRateSetting.edit().putString("OTHERSAMPLERATE", Luncher.otherSampleRate).commit();
						strSampleRates[6] = Luncher.otherSampleRate;
						srArrayAdapter.notifyDataSetChanged();
						sampleRates.setSelection(6);
						
						int oldRate = general.setSampleRate(Integer.parseInt(strSampleRates[6]));
						
						Log.d(TAG, "old sample rate = " + oldRate + ", new sample rate = " + strSampleRates[6]);
					}
		});
		builder.setNegativeButton(getString(R.string.No),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel moves the spinner off position 7 back to the last committed
						// index. sampleRateIndex is only updated when a position other than 7 is
						// chosen.
						sampleRates.setSelection(sampleRateIndex);
						return;
					}
		});
		// Kept in the field as well as returned, so onStop can dismiss it.
		sampleRateDialog = builder.create();
		return sampleRateDialog;
	}

    /**
     * Toggles the reload-contacts popup: shows it when hidden, and dismisses it and clears
     * menu_display when shown.
     */
    public void reloadContacts(View view)
	{
		if (!menu_display)
		{
			showMenu(view);
		}
		else
		{
			reloadWindow.dismiss();
			menu_display = false;
		}
	}
    
    /**
     * On the menu key it does nothing when no help page is chosen, and otherwise opens the help
     * popup or closes it if already open; each menu case returns false. On the back key it tries,
     * in order: close the reload popup, close the help popup, return from a sub-page to the main
     * page, switch to the Recents tab while shown, then default handling. Other keys return false.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		if (help_number == -1 ) {
    			return false;
    		} else if (!web_display) {
				showHelp();	
				return false;
			} 
			else {
				menuWindow.dismiss();
				help_number = -1;
				web_display = false;
				return false;
				}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK )
		{
			if (menu_display)
			{
				// With menu_display true, reloadContacts takes its dismiss branch, so the view
				// passed here is not used.
				reloadContacts(sound_view);
				return true;
			}
			else if (web_display) {
					Log.d(TAG, TAG + " : " + "menu is " + web_display);
					menuWindow.dismiss();
					web_display = false;
					help_number = -1;
					return true;
			  }
			      else {
				         Log.d(TAG, TAG + " : " + "settings_current_page is " + Luncher.settings_current_page);
				         // For example, back on the sound page with no popup open calls Resume and
				         // resets the title to the main settings title.
				         if (Luncher.settings_current_page != Luncher.SETTING_MAIN) {
					         Resume();
					         ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_MAIN);
					         return true;
				         } else {
					              	if (Setting_Show) {
                                                                         Luncher.tabHost.setCurrentTabByTag("Recents");
                                                                         return true;
                                                                   }
                                        else {
                                                return super.onKeyDown(keyCode, event);
                                             }
                                            }  
			          } 
        }
	    return false;
	}
	
	/**
	 * Copies this class's currentview into Luncher.settingCurrentView.
	 */
	public static void changeSettingCurrentViewOfLuncher() {
        Luncher.settingCurrentView = currentview;
    }
	
    public static void changeCurrentView(View view){
    	currentview = view;
    }
    
    /**
     * Marks the page shown, restarts the 3-second status timer, rebuilds the account page while
     * the regid field is -1, and refreshes the balance text.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	Setting_Show = true;
    	checkInternet();
    	
        // regid here is the field value last set by initSipAccount, initSipPwdChange or a status
        // tick, not a fresh read.
        if (regid == -1 ) {
		       initSipAccount();
	      }
		
    	if ( sip_balance != null && !"".equals(Luncher.sipaccountOverage) )
    		sip_balance.setText(": $" + Luncher.sipaccountOverage);

		Log.d(TAG, TAG + " : " + "on Resume ");
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		Setting_Show = false;
		// timer is set here because onResume, which runs before onPause, called checkInternet.
		timer.cancel();
		Log.d(TAG, TAG + " : " + "on onPause ");
	}
	
	/**
	 * Returns to the main page from any sub-page. It slides currentview out, sets setting_view as
	 * content, records it as current and marks Luncher's page as SETTING_MAIN. currentview and
	 * settingsActivity must both be set.
	 */
	public static void Resume() {
		currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity, R.anim.slide_back));
        settingsActivity.setContentView(setting_view);
        currentview = setting_view;
    	Luncher.settings_current_page = Luncher.SETTING_MAIN;
        setting_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity, R.anim.slide_come));	
	}
	
	/**
	 * Works like Resume but returns to the sound page, which initSoundView must already have
	 * built.
	 */
	public static void backToGeneralSetting() {
		currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity, R.anim.slide_back));
        settingsActivity.setContentView(sound_view);
        currentview = sound_view;
    	Luncher.settings_current_page = Luncher.SETTING_SOUND;
        sound_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity, R.anim.slide_come));	
	}
	
	/**
	 * Slides currentview out and shows the account-info page inflated in initMainView, marking the
	 * page as SETTING_GENERAL_ACCOUNTINFO.
	 */
	public static void backToAccountInfo() {
		currentview.startAnimation(AnimationUtils.loadAnimation(settingsActivity,R.anim.slide_back));
        settingsActivity.setContentView(accountInfo_view);
    	Luncher.settings_current_page = Luncher.SETTING_GENERAL_ACCOUNTINFO;
    	accountInfo_view.startAnimation(AnimationUtils.loadAnimation(settingsActivity,R.anim.slide_come));
	}
	
	/**
	 * Shows the reload-contacts popup full width at the bottom, anchored on the given view. Its
	 * reload button closes the popup and starts the background contact reload; its cancel button
	 * only closes it.
	 */
	private void showMenu(View view)
	{
		View layout = inflater.inflate(R.layout.menu_reload_contacts, null);

		reloadWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		reloadWindow.setAnimationStyle(R.style.PopupAnimation); 
		reloadWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		Button reloadContacts = (Button) layout.findViewById(R.id.reload_contacts);
		Button reloadContactsCancel = (Button) layout.findViewById(R.id.reload_contacts_cancel);
		
		reloadContacts.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	reloadWindow.dismiss();
		    	menu_display = false;
		    	reloadContactsIntoFriendsDB();
		    }
		});

		reloadContactsCancel.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	reloadWindow.dismiss();
		    	menu_display = false;
		    }
		});

		// Marks the reload menu as shown
		menu_display = true;
	}
	
	/**
	 * Opens the help popup for help_number: 1 to 4 choose one of the four pages and titles, and
	 * any other value gets the FAQ page. The popup fills the screen over Luncher.tabHost and holds
	 * a JavaScript-enabled WebView.
	 */
	private void showHelp() {  
		switch(help_number)
 		{
		case 1:
			layout = inflater.inflate(R.layout.easytalk_faq, null);
 			help_url = FAQ;
 			HELPTITLE = "EasyTalk FAQ";
 			break;
 		case 2:
 			layout = inflater.inflate(R.layout.easytalk_faq, null);
 			help_url = FACEBOOK;
 			HELPTITLE = "EasyTalk|Facebook";
 			break;
 		case 3:
 			layout = inflater.inflate(R.layout.easytalk_faq, null);
 			help_url = TWITTER;
 			HELPTITLE = "EasyTalk|Twitter";
 			break;
 		case 4:
 			layout = inflater.inflate(R.layout.easytalk_faq, null);
 			help_url = ILIKEEASYTALK;
 			HELPTITLE = "Like EasyTalk";
 			break;
 		default:
 			layout = inflater.inflate(R.layout.easytalk_faq, null);
 			help_url = FAQ;
 			HELPTITLE = "EasyTalk FAQ";
 			break;
 		}
		menuWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		menuWindow.setAnimationStyle(R.style.PopupAnimation);
		menuWindow.showAtLocation(Luncher.tabHost, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		web_display = true;
		quit_win =(Button) layout.findViewById(R.id.quit_web);
		help_title =(TextView) layout.findViewById(R.id.help_title);
		help_title.setText(HELPTITLE);
		help_webview = (WebView) layout.findViewById(R.id.help_web);
		help_WebClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link into the same view and returning true keeps navigation inside
				// the popup.
				view.loadUrl(url);
				Log.d(TAG, TAG + " : "+ url);
				return true;
			}

			@Override
			@SuppressLint("NewApi")
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { 
				// Any SSL error cancels that load, so the page is not shown.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
		};
		help_webview.getSettings().setJavaScriptEnabled(true);
		help_webview.setWebViewClient(help_WebClient);
		help_webview.loadUrl(help_url);
		help_webview.requestFocus();
		quit_win.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button runs the menu-key path, which with web_display true dismisses
				// the popup and resets help_number; the WebView is then destroyed.
				Settings.this.onKeyDown(KeyEvent.KEYCODE_MENU, null);
				help_webview.destroy();	
			}
		});
	}
	
	/**
	 * Queries all cards for the given columns into the shared cardCursor. An empty result leads to
	 * the sample inserts and a second query. In those rows i = 1 gives the name 'card name 1',
	 * pause1 '1', pause2 '2', value '21' and minutes '1001'.
	 */
	private void fetchCards(String[] from) {
		Log.d(TAG, TAG + ": " + "fetchCards()");
		cardCursor = dbM.getAllCards(from);
		if (cardCursor==null || cardCursor.getCount()<=0) {
			Log.d(TAG, TAG + ": " + "fetchCards(), cardCursor is null");
			// no cards yet: insert three sample cards
			for (int i=0; i<3; i++) {
		    	ContentValues values = new ContentValues();
			    values.put("cardname", "card name " + i);
			    values.put("cardaccess", "access number " + i);
			    values.put("cardpause1", Integer.toString(i));
			    values.put("cardprev1", "prev1 " + i);
			    values.put("cardpin", "pin " + i);
			    values.put("cardpause2", Integer.toString(i+1));
			    values.put("cardprev2", "prev2 " + i);
			    values.put("carddestination", "destination " + i);
			    values.put("cardpost", "post " + i);
			    values.put("cardvalue", Integer.toString(i+20));
			    values.put("cardminutes", Integer.toString(i+1000));
			    values.put("cardexpire", Integer.toString(1092961466+i));
			    values.put("cardremain", Integer.toString(i+1000));
			    values.put("cardisdefault", Integer.toString(0));
			    long rc = dbM.insertNewCard(values);
				if (rc == -1)
					Log.d(TAG, TAG + ": " + "fetchCards(), insert failed");
				else
					Log.d(TAG, TAG + ": " + "fetchCards(), rc = " + rc);
			}
			// The second query replaces the cursor; a null result leaves cardCursor null and
			// returns.
			cardCursor = dbM.getAllCards(from);
			if (cardCursor == null) {
				Log.d(TAG, TAG + ": " + "fetchCards(), something wrong");
				return;
			}
			int sz = cardCursor.getCount();
			Log.d(TAG, TAG + ": " + "fetchCards(), sz = " + sz);
		}
		else {
			Log.d(TAG, TAG + ": " + "fetchCards(), #cards = " + cardCursor.getCount());
		}
	}
	
	/**
	 * Shows the cards page and attaches the list adapter. The adapter and its cursor are built
	 * only on the first call, mapping _id, cardname and cardaccess to the row views, and later
	 * calls reuse them.
	 */
	public void showCallingCards() {
		Log.d(TAG, TAG + ": " + "showCallingCards()");
		settingsActivity.setContentView(card_view);
	       	
       	// The activity lookup finds the list because card_view has just become the content view.
       	cardList = (ListView) findViewById(R.id.card_list);
       	if (cardAdapter == null) {
       		String[] from = new String[] { "_id", "cardname", "cardaccess"};
	    	int[] to = new int[] { R.id.card_row_id, R.id.card_row_name, R.id.card_row_access};
       		fetchCards(from);
       		if (cardCursor==null) {
       			Log.d(TAG, TAG + ": " + "showCallingCards(), cardCursor is null");
       		}
	        cardAdapter = new CardsAdapter(this, R.layout.card_row, cardCursor, from, to);      
       	}
	    cardList.setAdapter(cardAdapter);
	    return;
	}   
	
	/**
	 * Loads one card by id into a freshly inflated detail page. Cursor columns follow the order of
	 * from, so index 1 is cardname and index 14 is cardisdefault. When no row is found, nothing on
	 * screen changes.
	 */
	public void showCardDetail(int id) {
		Log.d(TAG, TAG + ": " + "showCardDetail(), id = " + id);
		String[] from = new String[] { "_id", "cardname", "cardaccess", "cardpause1", "cardprev1", "cardpin",
		    				   "cardpause2", "cardprev2", "carddestination", "cardpost", "cardvalue",
		    				   "cardminutes", "cardremain", "cardexpire", "cardisdefault"};
		Cursor cCursor = dbM.getCard(from, id);
		if (cCursor==null || cCursor.getCount()==0) {
			Log.d(TAG, TAG + ": " + "showCardDetail(), no row");
			return;
		}
		cCursor.moveToFirst();
		
		card_detail = flater.inflate(R.layout.card_detail, null);
       	settingsActivity.setContentView(card_detail);
       	
       	// Views are looked up after card_detail is inflated, and the first four are then shared
       	// with Luncher.
       	findViewByIdInCardDetail();
       	setHideCardTextview();
	    cardName.setText(cCursor.getString(1));
	    cardAccess.setText(cCursor.getString(2));
	    cardPause1.setText(cCursor.getString(3));
	    cardPrev1.setText(cCursor.getString(4));
	    cardPIN.setText(cCursor.getString(5));
	    cardPause2.setText(cCursor.getString(6));
	    cardPrev2.setText(cCursor.getString(7));
	    cardDestination.setText(cCursor.getString(8));
	    cardPost.setText(cCursor.getString(9));
	    cardValue.setText(cCursor.getString(10));
	    cardMinutes.setText(cCursor.getString(11));
	    cardRemain.setText(cCursor.getString(12));
	    cardExpire.setText(cCursor.getString(13));
	    cardIsDefault.setText(cCursor.getString(14));
	    ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_CARD_DETAIL);
	    Luncher.settings_current_page = Luncher.SETTING_CARD_DETAIL;
	    currentview=card_detail;
	}
	
	/**
	 * Publishes the name, access, pause1 and prev1 views of the current detail page to Luncher's
	 * static fields.
	 */
	public void setHideCardTextview()
	{
		Luncher.hideCardName=cardName;
		Luncher.hideCardAcess=cardAccess;
		Luncher.hideCardPause1=cardPause1;
		Luncher.hideCardPrev1=cardPrev1;
	}

	/**
	 * Saves the fields of the current card_detail page, trimming each value. If the list adapter
	 * exists, the cursor is requeried and the adapter set again; Resume then returns to the main
	 * page.
	 */
	public void saveOneCard() {
		Log.d(TAG, TAG + ": " + "saveOneCard()");
		findViewByIdInCardDetail();
		setHideCardTextview();
		
    	ContentValues values = new ContentValues();
	    values.put("cardname", cardName.getText().toString().trim());
	    values.put("cardaccess", cardAccess.getText().toString().trim());
	    values.put("cardpause1", cardPause1.getText().toString().trim());
	    values.put("cardprev1", cardPrev1.getText().toString().trim());
	    values.put("cardpin", cardPIN.getText().toString().trim());
	    values.put("cardpause2", cardPause2.getText().toString().trim());
	    values.put("cardprev2", cardPrev2.getText().toString().trim());
	    values.put("carddestination", cardDestination.getText().toString().trim());
	    values.put("cardpost", cardPost.getText().toString().trim());
	    values.put("cardvalue", cardValue.getText().toString().trim());
	    values.put("cardminutes", cardMinutes.getText().toString().trim());
	    values.put("cardexpire", cardExpire.getText().toString().trim());
	    values.put("cardremain", cardRemain.getText().toString().trim());
	    values.put("cardisdefault", cardIsDefault.getText().toString().trim());
	    // page 7 is the edit page, others add a new card
	    if (Luncher.settings_current_page == Luncher.SETTING_CARD_EDIT) {
		    // cardID comes from the last editCard call.
		    int rtn = dbM.updateCard(cardID, values);
		    if (rtn == -1)
				Log.d(TAG, TAG + ": " + "saveOneCard(), insert failed");
			else
				Log.d(TAG, TAG + ": " + "saveOneCard(), rtn = " + rtn);
	    } else {
	    	long rc = dbM.insertNewCard(values);
	    	if (rc == -1)
				Log.d(TAG, TAG + ": " + "saveOneCard(), insert failed");
			else
				Log.d(TAG, TAG + ": " + "saveOneCard(), rc = " + rc);
	    }
	    // Skipped when the list has never been shown, since only showCallingCards sets cardCursor
	    // and cardList.
	    if (cardAdapter != null) {
			cardCursor.requery();
		    cardList.setAdapter(cardAdapter);
	    }
	    Resume();
	}
	
	/**
	 * Fills the detail page the same way as showCardDetail, then records id in cardID and marks
	 * the page SETTING_CARD_EDIT, so saveOneCard updates instead of inserting.
	 */
	public void editCard(int id) {
		Log.d(TAG, TAG + ": " + "editCard(), id = " + id);
		String[] from = new String[] { "_id", "cardname", "cardaccess", "cardpause1", "cardprev1", "cardpin",
			    				   "cardpause2", "cardprev2", "carddestination", "cardpost", "cardvalue",
			    				   "cardminutes", "cardremain", "cardexpire", "cardisdefault"};
			Cursor cCursor = dbM.getCard(from, id);
			if (cCursor==null || cCursor.getCount()==0) {
				Log.d(TAG, TAG + ": " + "showCardDetail(), no row");
				return;
			}
			cCursor.moveToFirst();
			
			card_detail = flater.inflate(R.layout.card_detail, null);
	       	settingsActivity.setContentView(card_detail);
	       	
	       	findViewByIdInCardDetail();
	       	setHideCardTextview();
		    cardName.setText(cCursor.getString(1));
		    cardAccess.setText(cCursor.getString(2));
		    cardPause1.setText(cCursor.getString(3));
		    cardPrev1.setText(cCursor.getString(4));
		    cardPIN.setText(cCursor.getString(5));
		    cardPause2.setText(cCursor.getString(6));
		    cardPrev2.setText(cCursor.getString(7));
		    cardDestination.setText(cCursor.getString(8));
		    cardPost.setText(cCursor.getString(9));
		    cardValue.setText(cCursor.getString(10));
		    cardMinutes.setText(cCursor.getString(11));
		    cardRemain.setText(cCursor.getString(12));
		    cardExpire.setText(cCursor.getString(13));
		    cardIsDefault.setText(cCursor.getString(14));
		    cardID = id;
		    ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_CARD_EDIT);
		    Luncher.settings_current_page = Luncher.SETTING_CARD_EDIT;
		    currentview=card_detail;
	}
	
	/**
	 * Looks up all fourteen field views in card_detail, which must already be inflated.
	 */
	public void findViewByIdInCardDetail(){
       	cardName = (TextView) card_detail.findViewById(R.id.details_card_name);
       	cardAccess = (TextView) card_detail.findViewById(R.id.details_card_access);
       	cardPause1 = (TextView) card_detail.findViewById(R.id.details_card_pause1);
       	cardPrev1 = (TextView) card_detail.findViewById(R.id.details_card_prev1);
       	cardPIN = (TextView) card_detail.findViewById(R.id.details_card_pin);
       	cardPause2 = (TextView) card_detail.findViewById(R.id.details_card_pause2);
       	cardPrev2 = (TextView) card_detail.findViewById(R.id.details_card_prev2);
       	cardDestination = (TextView) card_detail.findViewById(R.id.details_card_destination);
       	cardPost = (TextView) card_detail.findViewById(R.id.details_card_post);
       	cardValue = (TextView) card_detail.findViewById(R.id.details_card_value);
       	cardMinutes = (TextView) card_detail.findViewById(R.id.details_card_minutes);
       	cardRemain = (TextView) card_detail.findViewById(R.id.details_card_remain_minutes);
       	cardExpire = (TextView) card_detail.findViewById(R.id.details_card_expire);
       	cardIsDefault = (TextView) card_detail.findViewById(R.id.details_card_isdefault);
	}
	
	/**
	 * Opens an empty detail page marked SETTING_CARD_ADD; saving it inserts a new card.
	 */
	public void addCallingCard() {
		Log.d(TAG, TAG + ": " + "addCallingCard()");
		card_detail = flater.inflate(R.layout.card_detail, null);
       	settingsActivity.setContentView(card_detail);
		findViewByIdInCardDetail();
       	setHideCardTextview();
	    ((Luncher) Luncher.luncherActivity).Change_Settings_title(Luncher.SETTING_CARD_ADD);
	    Luncher.settings_current_page = Luncher.SETTING_CARD_ADD;
	    currentview=card_detail;
	}
	
	/**
	 * Deletes the row, then requeries the shared cursor and resets the adapter so the list drops
	 * it. showCallingCards must already have set cardCursor and cardList.
	 */
	public void deleteOneCard(int id) {
		Log.d(TAG, TAG + ": " + "deleteOneCard(), id = " + id);
		int rc = dbM.deleteCard(id);
		Log.d(TAG, TAG + ": " + "deleteOneCard(), rc = " + rc);
		cardCursor.requery();
		cardList.setAdapter(cardAdapter);
	}
	
	/**
	 * Runs the contacts import off the main thread; nothing is done before or after it.
	 */
	private void reloadContactsIntoFriendsDB() {		
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Object doInBackground(Object... params) {				
				Contacts.contactsIntoDBHandler(Settings.this);
				return true;
			}

			@Override
			protected void onPostExecute(Object result) {
						    
			}
		}.execute();
	}
	
	/**
	 * Sends the username and password to the SIP account update endpoint and blocks until it
	 * answers, so callers run it off the main thread. The username fills prd, name and accountid,
	 * and sessionid is added only when a session exists. Success means the response contains 'OK'
	 * or 'ok': 'status=OK' gives true. 'Ok', an empty or null response, or any exception gives
	 * false.
	 */
	public static boolean registerSipAccount(String username, String pwd) {
    	boolean isSuccess = false;
		String path = Consts.Https.SIP_UPDATE_ACCOUNT;
		Map<String, String> params = new HashMap<String, String>();
		Log.d(TAG, "------------------->username = " + username);
		params.put("prd", username);
		params.put("udid", StartService.UDID);
		params.put("devicetoken", general.device_token);
		params.put("name", username);
		params.put("accountid", username);
		params.put("ring", "ascd");
		params.put("passwd", pwd);
		if (general.session != null) {
			params.put("sessionid", general.session);
		}
		try {
			String response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
			if (("".equals(response)) || (response == null)) {
				Log.i("test", "---There is no response !");			
			}
			else {
				Log.i("test", "---response----" + response);
				if ( response.contains("OK") || response.contains("ok") )
					isSuccess = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
    }
    
    /**
     * Facebook logout callback. On completion it posts SessionEvents.onLogoutFinish to mHandler so
     * that it runs on the main thread; the error callbacks do nothing.
     */
    public class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response) 	{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}

		@Override
		public void onIOException(IOException e) {

		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {

		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {

		}

		@Override
		public void onFacebookError(FacebookError e) {

		}
	}

}
