/*
 * Runs the app's sign-up flow. A form collects the phone or email, the names and the country code,
 * then a four-digit access-code screen follows, then SIP registration. Submitting the form checks
 * the fields, stores them in the REG_STORE preferences, writes a local account row and sends an
 * add-account request. Its result arrives later as a message on the static mhandler, which opens
 * the launcher, shows an error, or asks the server for a code and swaps in the code screen. Static
 * preferences, handler and status fields let the static SIP helpers run from the service after the
 * activity is gone. Most network steps retry every 1.5 seconds until they succeed.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallanex.asip.general.general;
import com.dalnodex.easytalk.packets.AddAccount;
import com.dalnodex.easytalk.packets.KeepAlivePacket;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Both screens live in one activity, which swaps its content view between them. The static
 * register and codeInput keep the inflated views, so the code screen's back button restores the
 * form with its typed values.
 */
public class RegActivity extends Activity {

	private static final String TAG = "RegActivity";
	
	/**
	 * Preference file for the form fields and for the LOG_FLAG, REG_TIME and REG_FLAG flags.
	 * LOG_FLAG is "1" after a successful add, "0" after a skip or a resend, and "-1" when missing
	 * or after a confirmed re-registration.
	 */
	public static final String PREFERENCE_NAME = "REG_STORE";
	public static final String ACCODESEND_FLAG = "ACCODESEND_FLAG";
	public static final String SIP_PREFERENCE_NAME = "SIP_PREFERENCE_NAME";
	
    /**
     * Static so that sipRegister can reload it from StartService.context when the activity never
     * set it.
     */
    public static SharedPreferences preferences = null;
    
    public static SharedPreferences sipPreferences = null;
	
    /**
     * Row id returned by the local accounts insert in storeAccountInfo. It is sent with
     * add-account and get-code-again requests and stays 0 until a row is written.
     */
    private static int localid=0;
	
	/**
	 * Request code for the country picker. It shares the value 0 with ADD_ACCOUNT_RESPONSE, but
	 * the two are matched in different switches.
	 */
	public static final int COUNTRY_CODE = 0x000;
	public static final int ENTER_ACCESSCODE = 100;
	/**
	 * msg.arg1 value that marks an add-account result; the result code itself travels in msg.what.
	 */
	public static final int ADD_ACCOUNT_RESPONSE		= 0;

	/**
	 * Kept static so the handler and the back button can reach the screen views after
	 * setContentView has swapped them.
	 */
	public static View register;
	public static View codeInput;
	public static View tips;
	
	public static Activity regActivity = null;
	
	LayoutInflater inflater;
	private InputMethodManager imm = null;
	private DatabaseManager manager = null;
	
	public DragableSpace workspace;
	
	private EditText fname_tv;
	private EditText lname_tv;
	private EditText phone_email_tv;
	private EditText codeText;
	private TextView profile_add;
	private TextView country_code_tv;
	private TextView email_tv;
	private TextView text_view_accesscode;
	private TableLayout profile_details;
    private Button button_ok;
    private Button register_button;
    private Button button;
    private Button button_getCode;
    private ImageView profile_iv;
    
	private String accountid 	= "";
	private String phone_email 	= "";
	private String fname		= "";
	private String lname		= "";
	private String email 		= "";
	private String phonenum     = "";
    private String ringfile     = "";
    private String sipPwd		= "";

    /**
     * Busy dialog for the add-account request. Whoever dismisses it also sets it to null, and the
     * 60-second timer in storeAddRequestProcedure reads a non-null value as no reply yet.
     */
    public static ProgressDialog register_progressDialog 	= null;
    private static ProgressDialog enter_progressDialog 		= null;
    private static ProgressDialog getcodeagain_progressDialog = null;

    /**
     * Name sent with add-account, and used by sipRegister when no displayname is stored.
     * isAccountInfoAvailable builds it.
     */
    private static String displayName 		= "Unknown";
	/**
	 * Result of compareAccountInfoBaseSP. It starts at 2 (DIFF_ACCOUNTINFO) and decides whether
	 * storeAccountInfo inserts a new account row.
	 */
	private static int compareStatus 		= 2;
	/**
	 * Copy of the stored REG_TIME counter, where 0 marks a first registration. Success, skip and
	 * resend store it pre-incremented.
	 */
	private static int register_time 		= 0;
	private static int regid;

	/**
	 * Number of profile toggles; its parity says whether the details are open.
	 */
	private int count = 0;
	
	/**
	 * Created in register() and cleared in onDestroy. Background requests post ENTER_ACCESSCODE
	 * and add results here, so it must exist before any request is sent.
	 */
	public static Handler mhandler = null;
	
	/**
	 * Add-account result codes, carried in msg.what of an ADD_ACCOUNT_RESPONSE message.
	 */
	public static final int ADD_SUCCESS			    = 0;
	public static final int ADD_ERROR				= -1;
	public static final int ADD_ERR_MULTI			= -2;
	public static final int ADD_ERR_CODE			= -3;
	public static final int ADD_OK_ASKCODE			= 1;
	public static final int ADD_OK_ASKCODE_ALLOWSKIP = 2;
	public static final int ADD_OK_UPGRADE			= 3;
	
	public static final int UPGRADE_CODE             = 6742;
	/**
	 * Last add-account result. layoutCodeInput shows the skip button only when it is
	 * ADD_OK_ASKCODE_ALLOWSKIP.
	 */
	public static int ADD_RESPONSE 					= ADD_ERR_CODE;
	
	/**
	 * Seconds left before get-code-again may send. getCodeTimer sets it to 120 and counts it down
	 * by 10; only 0 or less lets the button act.
	 */
	private static int time 						= 0;
	
	/**
	 * Read by register(): false hides both submit buttons.
	 */
	public static boolean isRegister                 = true;
	
	/**
	 * Results of compareAccountInfoBaseSP, consumed by registerDone and storeAccountInfo.
	 */
	public static final int SAME_ALL_ACCOUNTINFO	= 0;
	public static final int SAME_ONLY_ACCOUNTINFO	= 1;
	public static final int DIFF_ACCOUNTINFO		= 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		
		// Published first, so that static code and the timers can find the running activity.
		regActivity = this;
		
		//Reset Phone in Start class
		Start.phone = null;
		
		inflater = getLayoutInflater();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Loaded here into the static fields that the static helpers below also use.
		preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		sipPreferences = getSharedPreferences(SIP_PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		if(manager == null){
			manager = new DatabaseManager(RegActivity.this);
		}
		
        Intent intent = getIntent();
		Log.v(TAG, "intent = " + intent);
		// A caller can pass reset_user_name to have an attention dialog shown over the form.
		if(intent != null && intent.getBooleanExtra("reset_user_name", false)) {
			Log.v(TAG, "reset_user_name");
			if(regActivity != null) {
				regActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Consts.Methods.showDialog(regActivity, RegActivity.this.getText(R.string.Attention).toString(),
								RegActivity.this.getText(R.string.Attention_33).toString());
					}
				});
			} else {
				Toast.makeText(regActivity, getText(R.string.Attention_33).toString(), Toast.LENGTH_LONG);
			}
		}
		
		// Builds the form and the message handler; both must exist before any request can post a
		// result.
		register();
		
		// Asks the background service, when it is running, to start listening.
		if(StartService.context != null) {
			((StartService)StartService.context).startListening(StartService.context);
		}
	}

    /**
     * Focuses the view first, so the forced keyboard opens for it.
     */
    private void showSoftKeypad(View view) {  
    	view.requestFocus();
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }  
	
	private void hideSoftKeypad(View view) {
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		switch (requestCode) {
		case COUNTRY_CODE:

			// The picker's text has the shape "(code)name", which storeAccountInfo later parses
			// for the digits between "+" and ")". Without data, the text stays as it was.
			if (data != null) {

				CharSequence code = data.getCharSequenceExtra("CODE");
				CharSequence name = data.getCharSequenceExtra("NAME");
				
				Log.v(TAG, "code = " + code + ", name = " + name);
				
				country_code_tv.setText("(" + code + ")" + name);
				
			}

			break;
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		Log.v(TAG, "onStart()");
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Log.v(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// The dialog goes when the activity leaves the screen; the null also stops the 60-second
		// timeout from showing its notice.
		if(register_progressDialog!=null){
			register_progressDialog.dismiss();
			register_progressDialog = null;
		}
		
		Log.v(TAG, "onStop()");
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	
		// Closes the database helper created in onCreate.
		if(manager != null){
			manager.close();
			manager = null;
		}
		
		// Clearing regActivity makes a running countdown cancel itself on its next tick.
		if(regActivity != null) {
			regActivity = null;
		}
		mhandler = null;
		
		Log.v(TAG, "onDestroy()");
	}
	
//////////////////////////////////////////Register View/////////////////////////////////////////////////
	/**
	 *	Register Layout View
	 *  Step One
	 */
	
	public void register(){
		
		Log.v(TAG, "register()");
		
		// The inflated form is kept in the static register so the code screen can put it back
		// later.
		register = inflater.inflate(R.layout.register, null);
		
		setContentView(register);
		
		register_button = (Button) findViewById(R.id.register_done);
		register_button.setOnClickListener(new RegisterListener());
		
        button_ok = (Button) findViewById(R.id.button_ok);
        button_ok.setOnClickListener(new RegisterListener());

		// isRegister decides whether the two submit buttons appear at all.
		if(!isRegister){
			register_button.setVisibility(View.GONE);
			button_ok.setVisibility(View.GONE);
		}else{
			register_button.setVisibility(View.VISIBLE);
			button_ok.setVisibility(View.VISIBLE);
		}
		
		country_code_tv = (TextView) findViewById(R.id.country_code_text);
		country_code_tv.setOnClickListener(new RegisterListener());
		
		// A stored code means the form was submitted before. Otherwise a default shows at once and
		// a lookup replaces it.
		String preCode = preferences.getString("code", "");
		Log.v(TAG, "preCode = " + preCode);
		if(preCode == null || "".equals(preCode)) {

			country_code_tv.setText("(+1)United States");
	  	     
	  	     register_progressDialog = ProgressDialog.show(RegActivity.this, null, getText(R.string.Notification_2).toString());
			
			new AsyncTask<Object, Object, Object>() {
	
				@Override
				protected Object doInBackground(Object... arg0) {
						
					// REG_FLAG makes the country table load only once, the first time no code is
					// stored.
					String flag = preferences.getString("REG_FLAG", "");
					Log.v(TAG, "flag = " + flag);
					if(flag == null || "".equals(flag)) {
						manager.insertCountryItems(null);
						preferences.edit().putString("REG_FLAG", "true").commit();
					}
					
					// Looks up the country from the device's network address; it blocks, so it
					// runs in the background task.
					final String newPreCode = HttpRequest.getCountryCode(RegActivity.this, Consts.Https.IP_TO_COUNTRY_URL);
					
					Log.v(TAG, "HttpRequest.getCountryCode():preCode = " + newPreCode);
					
					// Views may only change on the UI thread, so the result and the dialog
					// dismissal are posted back.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							// A null or empty lookup keeps the (+1) default.
							if(newPreCode == null || "".equals(newPreCode)) {
								country_code_tv.setText("(+1)United States");
							} else {
								country_code_tv.setText(newPreCode);
							}
							
							if(register_progressDialog!=null){
								register_progressDialog.dismiss();
								register_progressDialog = null;
							}
						}
					});
					
					return true;
				}
			}.execute();
		} else {
			country_code_tv.setText(preCode);
		}
		
		// The profile label, the details table and the icon toggle through profileChange.
		profile_details = (TableLayout) findViewById(R.id.profile_details);
		profile_add 	= (TextView) findViewById(R.id.profile_add);        
        TextView profile_tv = (TextView)findViewById(R.id.profile_configuration);
        profile_iv = (ImageView)findViewById(R.id.profile_icon);
        
        profile_add.setOnClickListener(new RegisterListener());        
        profile_tv.setOnClickListener(new RegisterListener());
        
		//Get phone or email information
        phone_email_tv = (EditText)findViewById(R.id.phone_or_email_text);
        
        //Get First Name
        fname_tv = (EditText)findViewById(R.id.first_name_text);
        // These input types set sentence capitalization for the name fields.
        fname_tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        //Get Last Name
        lname_tv = (EditText)findViewById(R.id.last_name_text);
        lname_tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        
        //Get Email
        email_tv = (TextView)findViewById(R.id.email_text);
        
        // Restores the last submitted values. compareAccountInfoBaseSP checks the form against
        // these same keys.
        phone_email_tv.setText(preferences.getString("phone_email", ""));
    	fname_tv.setText(preferences.getString("fname", ""));
    	lname_tv.setText(preferences.getString("lname", ""));
    	email_tv.setText(preferences.getString("email", ""));
        
        // Watchers resize the fields and mirror an email typed into the phone/email field.
        phone_email_tv.addTextChangedListener(new EditTextListener(R.id.phone_or_email_text));
    	email_tv.addTextChangedListener(new EditTextListener(R.id.email_text));
		
		// Dispatches on msg.arg1. The handler is built on the UI thread, so everything below may
		// touch views even when a background thread posts the message.
		mhandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.arg1){
				
				case ADD_ACCOUNT_RESPONSE:
					
					// sid is the server account id from the reply and may be empty; lid is the
					// local row id.
					final int 		lid 	= msg.getData().getInt("lid");
					final String 	sid 	= msg.getData().getString("sid");
								ADD_RESPONSE = msg.what;
					
					Log.v(TAG, "ADD_ACCOUNT_RESPONSE : lid = " + lid);
					Log.v(TAG, "ADD_ACCOUNT_RESPONSE : sid = " + sid);
					Log.v(TAG, "ADD_ACCOUNT_RESPONSE : ADD_RESPONSE = " + ADD_RESPONSE);
					if (ADD_RESPONSE == ADD_SUCCESS) {
						if(enter_progressDialog!=null){
							enter_progressDialog.dismiss();
						}
						
						// handlerToWhere 3 is set here, as on the type-2 resend path.
						Luncher.handlerToWhere = 3;
						
						// LOG_FLAG "1" makes a later submit of unchanged data simply close the
						// form; see registerDone.
						preferences.edit().putString("LOG_FLAG", "1").commit();
						if (sid != null && !"".equals(sid)) {
							preferences.edit().putString("accountid", sid).commit();
						}
						
						// Pre-increment: a first registration stores REG_TIME 1, so later submits
						// take the comparison path in registerDone.
						preferences.edit().putInt("REG_TIME", ++register_time).commit();
					
						Intent luncherIntent = new Intent(RegActivity.this, Luncher.class);
						// The flags bring an existing launcher instance forward instead of
						// stacking a new one.
						luncherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(luncherIntent);
						finish();
						
						// finish() only schedules teardown, so the start packet is still sent
						// after it.
						KeepAlivePacket.SendStartPacket(sid);
						
					} else if (ADD_RESPONSE == ADD_ERR_CODE) {
						// Wrong access code: only the code dialog is dismissed, and the user stays
						// on the code screen to retry.
						Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Notification).toString(),
								RegActivity.this.getText(R.string.Notification_16).toString());
						if(enter_progressDialog != null){
							enter_progressDialog.dismiss();
						}
					
					} else if(ADD_RESPONSE == ADD_ERR_MULTI) {
						// A duplicate account is refused while the form is showing, so only its
						// busy dialog is dismissed.
						Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Notification).toString(),
							RegActivity.this.getText(R.string.Notification_15).toString());
						if(register_progressDialog != null){
							register_progressDialog.dismiss();
							register_progressDialog = null;
						}					
					} else if(ADD_RESPONSE == ADD_ERROR) {
						// ADD_ERROR can answer either the form or the code request, so both
						// dialogs are dismissed.
						Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Notification).toString(),
								RegActivity.this.getText(R.string.Notification_14).toString());
						if(register_progressDialog != null){
							register_progressDialog.dismiss();
							register_progressDialog = null;
						}
						if(enter_progressDialog != null){
							enter_progressDialog.dismiss();
							enter_progressDialog = null;
						}
					} else {
						//Access code requested, upgrade or any other response
						if (sid != null && !"".equals(sid)) {
							// Any other code (ask for code, allow skip, upgrade) starts
							// verification. A sid that does not parse as an integer ends the case
							// here, and the busy dialog then waits for its 60-second timeout.
							accountid = sid;
							try {
								Integer.parseInt(accountid);
							} catch (Exception e) {
									break;
							}
							// accountid and localid are saved together so that get-code-again and
							// later launches find them.
							RegActivity.preferences.edit().putString("accountid", accountid).putInt("localid", localid).commit();
							
							// manager is null after onDestroy, so it is rebuilt from the service
							// context.
							if(manager == null){
								manager = new DatabaseManager(StartService.context);
							}
							
							// Writes the server id into the local account row.
							manager.updateAccountItemFromId(sid);
							
							Luncher.myLocalID = Integer.parseInt(accountid);
							
							Log.v("StartPkt", "RegActivity accountid = " + accountid);
							
							// Only plain ADD_OK_ASKCODE holds the start packet back. For example,
							// ADD_OK_ASKCODE_ALLOWSKIP (2) sends it now and still asks for the
							// code.
							if(!"".equals(accountid) && ADD_RESPONSE != ADD_OK_ASKCODE){
								KeepAlivePacket.SendStartPacket(accountid);
							}else{
								Log.e("Easytalk", "----accountid---- is null, StartPkt failed!");
							}
							
							final String path = "https://"+Consts.Https.HTTP_SERVER+"/talksrv/et_mail_verify.php";
							
							// sendRequest blocks and retries until the server agrees to send the
							// code, so it runs off the UI thread. On success it posts
							// ENTER_ACCESSCODE back to this handler.
							AsyncTask<Object, Object, Object> async = new AsyncTask<Object, Object, Object>() {
								
								@Override
								protected Object doInBackground(Object... arg0) {
									
									sendRequest(path, lid, sid);
									
									return true;
								}
							};
							
							async.execute();
						} else {
							// Without a sid no code can be requested, so only the busy dialog is
							// removed.
							if(register_progressDialog != null){
								register_progressDialog.dismiss();
								register_progressDialog = null;
							}
						}
					}
					
					break;
					
				case ENTER_ACCESSCODE:
					
					Log.v(TAG, "Handler : ENTER_ACCESSCODE");
					// The form slides out and the newly built code screen slides in.
					RegActivity.register.startAnimation(AnimationUtils.loadAnimation(RegActivity.this, com.dalnodex.easytalk.R.anim.slide_right));
					layoutCodeInput();
					RegActivity.codeInput.setAnimation(AnimationUtils.loadAnimation(RegActivity.this, com.dalnodex.easytalk.R.anim.slide_left));
					
					break;
					
					case general.PHONE_ACTION_SESSION:
						
						Log.v(TAG, "Handler : P2PLib.PHONE_ACTION_SESSION");
						Log.i("test", "---Register PHONE_ACTION_SESSION:---");
						// A session event starts SIP registration only once a server account id is
						// known. The SIP password is then created on demand as an MD5 hash of the
						// device id and a random long.
						if(!"".equals(accountid)){
							if("".equals(sipPwd)){
								sipPwd = Consts.Methods.getMD5Str(StartService.UDID +
										String.valueOf(new SecureRandom().nextLong()));
							}
							sipRegister(accountid, sipPwd);
						}
						break;
				}
			}
		};
	}
	
//////////////////////////////////////Register View Listener////////////////////////////////////////////////
	
	  /**
	   * Register View Listener
	   */
	  
	  private class RegisterListener implements View.OnClickListener {

		/**
		 * One listener serves both screens. Every click hides the keyboard first, then dispatches
		 * on the view id.
		 */
		@Override
		public void onClick(View v) {

			hideSoftKeypad(v);

			switch (v.getId()) {

			case R.id.country_code_text:
				Intent countryIntent = new Intent(RegActivity.this, CountryCode.class);
				startActivityForResult(countryIntent, COUNTRY_CODE);
				
				break;
				
			case R.id.register_done:
				
				phone_email_tv.clearFocus();
				// register_done and button_ok take the same submit path.
				registerDone();
				
				break;
				
			case R.id.button_ok:
				
                phone_email_tv.clearFocus();
                registerDone();
                
                break;
				
			case R.id.back_in_accesscode:
				
				// Focus is cleared before and after the form is swapped back, so the keyboard can
				// be forced onto the phone/email field.
				codeText.clearFocus();
				if(RegActivity.this.getCurrentFocus() != null) {
					RegActivity.this.getCurrentFocus().clearFocus();
				}
				
				setContentView(register);
				
				if(RegActivity.this.getCurrentFocus() != null) {
					RegActivity.this.getCurrentFocus().clearFocus();
				}
				
				showSoftKeypad(RegActivity.this.phone_email_tv);
				
				break;

			case R.id.enter_button:
				//In Activity, remove focus by calling: View.clearFocus()
				
				codeText.clearFocus();

				enterListener();

				break;

			case R.id.get_again_button:
				
				Log.v(TAG, "get_again_button : time = " + time);
				// Acts only when the countdown has reached 0; clicks during it do nothing.
				if(time <= 0) {
					getcodeagain_progressDialog = ProgressDialog.show(RegActivity.this, null, getText(R.string.Notification_2).toString());
					
					final String path = "https://"+Consts.Https.HTTP_SERVER+"/talksrv/et_mail_verify.php";
					
					Log.v(TAG, "localid=" + localid);
					
					// Uses the accountid stored by the handler when verification started.
					String sid = RegActivity.preferences.getString("accountid", "");
					sendGetCodeAgainRequest(path, localid, sid);
					
					// The countdown restarts as soon as a resend is made.
					getCodeTimer();
				}
				
				break;

			case R.id.skip_button:
				
					codeText.clearFocus();
				
				new AlertDialog.Builder(RegActivity.this)
				.setTitle(getText(R.string.AC_Code_Skip))
				.setMessage(R.string.AC_Code_SkipInfo)
				.setNeutralButton(R.string.YES,
				new DialogInterface.OnClickListener() {
					
					@Override
			            public void onClick(DialogInterface dialog, int which) {
							
							// LOG_FLAG "0" leaves the code pending, so a later unchanged submit
							// reopens the code screen. REG_TIME is bumped as on success.
							preferences.edit().putString("LOG_FLAG", "0").commit();
							preferences.edit().putInt("REG_TIME", ++register_time).commit();
							
							Intent luncherIntent = new Intent(RegActivity.this, Luncher.class);
							luncherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(luncherIntent);
							finish();
							
						}
					}).setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
					
								}
					}).show();
				
				break;
				
				// Both the profile row and its label toggle the details.
				case R.id.profile_configuration:
					
					profileChange();
					
					break;
					
				case R.id.profile_add:
					
					profileChange();
					
					break;
		}
	}
  }

	/**
	 * Register Button OnClickListener
	 */
	private void registerDone(){
		
		//get account info from the register layout editors
		if (isAccountInfoAvailable()){
			
			//Compare registered account info with preference stored one
			//determine whether to procure adding request or not
			compareStatus = compareAccountInfoBaseSP();

			// Must follow the comparison. It overwrites the stored fields that the comparison
			// reads, and it reads compareStatus to decide whether to insert a row.
			storeAccountInfo();
			register_time = preferences.getInt("REG_TIME", 0);
			Log.i(TAG, "register_time : " + register_time);
			// REG_TIME 0 means nothing was registered before, so the request is always sent.
			if(register_time == 0) {
				storeAddRequestProcedure();
			}else {
				Log.v(TAG, " compareStatus: " + compareStatus);
				if(compareStatus == SAME_ALL_ACCOUNTINFO){
					// With unchanged data the stored LOG_FLAG decides. "0" reopens the code
					// screen, "-1" resends, and any other value, such as "1" after success, just
					// closes the form.
					String log_flag = preferences.getString("LOG_FLAG", "-1");
					Log.v(TAG, "LOG_FLAG: " + log_flag);
					if(Integer.parseInt(log_flag) == 0) {
						// Set so that layoutCodeInput hides the skip button on this path.
						ADD_RESPONSE = ADD_ERR_CODE;
						layoutCodeInput();
					}else if(Integer.parseInt(log_flag) == -1) {
						storeAddRequestProcedure();
					}else {
						finish();
					}

				}else if(compareStatus == SAME_ONLY_ACCOUNTINFO){
					
					// Same phone/email with other details changed: resend without asking.
					registerDoneToSendRequest(2, false);
					
				}else if(compareStatus == DIFF_ACCOUNTINFO){
					
					// A new phone/email means a new account, so the user confirms first.
					registerDoneToSendRequest(1, true);
				}

			}
		}
	}
	
	/**
	 * Compares the form with the values last stored by storeAccountInfo. The phone/email field
	 * alone decides "different"; the other four fields only choose between the two "same" results.
	 * For example, the same phone with a new last name gives SAME_ONLY_ACCOUNTINFO. With no
	 * preferences, every stored value counts as "".
	 */
	public int compareAccountInfoBaseSP() {
		
		String phoneOrEmail = "";
		String fname = "";
		String lname = "";
		String email = "";
		String countryCode = "";
		
		int result = DIFF_ACCOUNTINFO;
		
		if(preferences != null) {
			phoneOrEmail = preferences.getString("phone_email", "").toString();
			fname = preferences.getString("fname", "").toString();
			lname = preferences.getString("lname", "").toString();
			email = preferences.getString("email", "").toString();
			countryCode = preferences.getString("code", "").toString();
		}
		
		Log.i(TAG, "phoneOrEmail :" + phoneOrEmail);
		Log.i(TAG, "fname :" + fname);
		Log.i(TAG, "lname :" + lname);
		Log.i(TAG, "email :" + email);
		Log.i(TAG, "countryCode :" + countryCode);
		
		if(phone_email_tv.getText().toString().equals(phoneOrEmail)) {
			if(country_code_tv.getText().toString().equals(countryCode) && fname_tv.getText().toString().equals(fname)
				&& lname_tv.getText().toString().equals(lname) && email_tv.getText().toString().equals(email))
				result = SAME_ALL_ACCOUNTINFO;
			else
				result = SAME_ONLY_ACCOUNTINFO;
		} else {
			result = DIFF_ACCOUNTINFO;
		}
		
		return result;
	}
	
	/**
	 *  Sends the add account request again.
	 *  Type 1 asks the user first when isDisplayAlertDialog is set,
	 *  type 2 sends the request without changing the stored flags.
	 */
	private void registerDoneToSendRequest(final int type, boolean isDisplayAlertDialog) {
		
		if(type == 1){
			
			Luncher.handlerToWhere = 1;
			
			if(isDisplayAlertDialog) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this);
				
				builder
				.setMessage(getString(R.string.Re_register))
				.setPositiveButton(getString(R.string.YES),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming resets LOG_FLAG to "-1" and LoadTime to 0 before the
								// new request.
								preferences.edit().putString("LOG_FLAG", "-1").commit();
								preferences.edit().putInt("REG_TIME", ++register_time).putInt("LoadTime", 0).commit();
								
			                    storeAddRequestProcedure();
			                    
								Luncher.sipaccountOverage = "";
								// Blanks the stored SIP account (regid -1, needreg 0), dropping
								// the old SIP identity before a new one is registered.
								sipPreferences.edit().putString("domain", "").putString("username", "")
									.putString("password", "").putString("authuser", "").putString("displayname", "")
									.putString("proxyserver", "").putInt("timeout",  300).putString("voicemail", "")
									.putString("phonenumber", "").putInt("nat", 1).putString("prefixtext",  "")
									.putInt("regid", -1).putInt("needreg", 0).putInt("priority", 0)
									.putInt("prefix", 0).putInt("ringtone", 0).commit();
							}
						}).setNegativeButton(getString(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});

				AlertDialog ad = builder.create();
				ad.show();
			} else {
				// Without the dialog, a type-1 resend marks the code as pending and counts the
				// registration at once.
				preferences.edit().putString("LOG_FLAG", "0").putInt("REG_TIME", ++register_time).commit();
				
				storeAddRequestProcedure();
			}
		}else {
			
			Luncher.handlerToWhere = 3;
			
			// Any type other than 1 or 2 also marks LOG_FLAG "0" and bumps REG_TIME.
			if(type == 2) {
				storeAddRequestProcedure();
			}else {
				preferences.edit().putString("LOG_FLAG", "0").putInt("REG_TIME", ++register_time).commit();
				
				storeAddRequestProcedure();
			}
		}
	}
	
	public void storeAddRequestProcedure() {
			
 		// Shows the busy dialog, arms a timeout and sends add-account with an empty account id and
 		// code 0; the reply comes back through mhandler.
 		register_progressDialog = ProgressDialog.show(RegActivity.this, null, getText(R.string.Notification_2).toString());
			
		// One-shot after 60 s: if no handler path has nulled the dialog by then, it is dismissed
		// and a failure notice is shown.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
					
				if(register_progressDialog!=null){
					runOnUiThread(new Runnable() {
							
						@Override
						public void run() {
							Log.v(TAG, "------------reregister timeout!!!--------------");
							register_progressDialog.dismiss();
							register_progressDialog 	= null;
							Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(),
									RegActivity.this.getText(R.string.Attention_4).toString());
						}
					});
				}
			}
			
		}, 60000L);
		
		// Nothing is sent without a phone/email, though the dialog and the timeout still run.
		if (phone_email != null && !"".equals(phone_email)) {

			String password = preferences.getString("password", "");

			// The password is created once, as a hash of the device id and a random long, and
			// reused until enterListener replaces it.
			if (password == null || "".equals(password)) {
				password = Consts.Methods.getMD5Str(StartService.UDID + String.valueOf(new SecureRandom().nextLong()));
				preferences.edit().putString("password", password).commit();
			}
			
			AddAccount.AddAccountSync("", Consts.Ints.AB_ACC_INDEX, localid, displayName,
					ringfile, phonenum, fname, lname, email,
					preferences.getString("password", ""), 0);
		}
		
		// Set whether or not a request was sent.
		Luncher.accountIsValid = true;
	}
	
	/**
	 * Copies the trimmed form values into the request fields, then rebuilds sipPwd and
	 * displayName. Returns true only for a non-empty phone/email without spaces that passes the
	 * phone or email check; every other case shows its own attention dialog.
	 */
	private boolean isAccountInfoAvailable(){
		
		boolean isright = false;
		
		phone_email = phone_email_tv.getText().toString().trim();
		fname = fname_tv.getText().toString().trim();
		lname = lname_tv.getText().toString().trim();
		email = email_tv.getText().toString().trim();
		
		sipPwd = Consts.Methods.getMD5Str(StartService.UDID + String.valueOf(new SecureRandom().nextLong()));
		
		//Set display name if the first name and last name both is empty
		if("".equals(fname) && "".equals(lname)){
			// With both names empty, email wins over phone_email. If all are empty, the previous
			// displayName stays.
			if(!"".equals(email)){
				displayName = email;
			}else if(!"".equals(phone_email)){
				displayName = phone_email;
			}
		}else{
			// For example, fname "Ann" with an empty lname gives "Ann " with the trailing space.
			displayName = fname + " " + lname;
		}
		
		//To check phone or email number
		if("".equals(phone_email)){
			
			Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_1).toString());
			
		}else if(phone_email.contains(" ")){
			
			Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_2).toString());
		
		}else if(Consts.Methods.IsPhoneNumber(phone_email)||Consts.Methods.IsEmailAddr(phone_email)){
		
			isright = true;
		
		}else {
			
			Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_3).toString());
		}
		
		return isright;
	}
	
	/**
	 * Persists the form to preferences and, unless everything matched the stored copy, inserts a
	 * local account row whose id becomes localid.
	 */
	private void storeAccountInfo() {
		
		Log.v(TAG, "storeAccountInfo()");
		
		// Parses "(+1)United States": "+" is at index 1 and ")" at index 3, so substring(2, 3)
		// gives "1".
		String codeInfo = country_code_tv.getText().toString();
		int begin = codeInfo.indexOf("+");
		int end = codeInfo.indexOf(")");
		String country_code = codeInfo.substring(begin + 1, end).trim();
	
		//Set the country code used for country prefix searching
		if(DialPadActivity.countryCodeNum != null && !"".equals(DialPadActivity.countryCodeNum)) {
			// The dial pad's country code is replaced only when it already holds one.
			DialPadActivity.countryCodeNum = country_code;
			DialPadActivity.getCountryPrefix(country_code);
		}
		
		// A phone entry gets the country digits prefixed, so "5550100" becomes "15550100"; an
		// email leaves phonenum empty.
		if (Consts.Methods.IsPhoneNumber(phone_email))
			phonenum = country_code + phone_email;
		else
			phonenum = "";
		
		ringfile = "test.wav";
		
		preferences.edit()
				   .putString("code", codeInfo)
				   .putString("phone_email", phone_email)
				   .putString("phonenum", phonenum)
				   .putString("ringfile", ringfile)
				   .putString("fname", fname)
				   .putString("lname", lname)
				   .putString("displayname", displayName)
				   .putString("email", email)
				   .commit();
		
		Log.v(TAG, "compareStatus = " + compareStatus);
		// Unchanged data reuses the existing row and keeps localid.
		if(compareStatus != SAME_ALL_ACCOUNTINFO){
			DatabaseManager db = new DatabaseManager(getBaseContext());
			Log.v(TAG, "storeAccountInfo() : accountid = " + accountid);
			localid = db.insertAccountItems(accountid, Consts.Ints.AB_ACC_INDEX, "", ringfile,
											phonenum, fname, lname, email);
			Log.v(TAG, "storeAccountInfo() : localid = " + localid);
			
			db.close();
		}
	}
		
	/**
	 * Blocking call for background threads. It asks the mail-verify endpoint to send the code and,
	 * on a reply containing ok, posts ENTER_ACCESSCODE to mhandler. Any other reply, or an
	 * exception, runs the same request again after 1.5 s on a new AsyncTask, with no retry limit.
	 */
	public void sendRequest(final String path, final int lid, final String sid) {
		
		Log.v(TAG, TAG + ": sendRequest(): sid = " + sid);
		
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("accid", sid);
		
		// Phone accounts send the number as both from and to; email accounts send an empty from
		// and the email as to.
		if(phonenum != null && !"".equals(phonenum)){
			params.put("from", phonenum);
			params.put("to", phonenum);
		}else{
			params.put("from", "");
			params.put("to", email);
		}
		
		try {

			String info = HttpRequest.sendGetRequest(path, params, "utf-8");
			Log.v(TAG, "register http request response=" + info);
			
			if (info.contains("ok") || info.contains("OK")) {
				
				Log.v(TAG, "before the codeInput view ");
				
				Message msg = new Message();
				msg.arg1 = ENTER_ACCESSCODE;
				mhandler.sendMessage(msg);
				
			}
			else {
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							
							AsyncTask<Object, Object, Object> async = new AsyncTask<Object, Object, Object>() {

								@Override
								protected Object doInBackground(Object... arg0) {
									
									sendRequest(path, lid, sid);
									return true;
								}
							};
							
							async.execute();
						}
					}, 1500L);
			}
		} catch (Exception e) {
			
			Log.v(TAG, "register http request exception=" + e.toString());
			
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					AsyncTask<Object, Object, Object> async = new AsyncTask<Object, Object, Object>() {
						
						@Override
						protected Object doInBackground(Object... arg0) {
							
							sendRequest(path, lid, sid);
							return true;
						}
					};
					
					async.execute();
				}
			}, 1500L);
		}
	}

	/**
	 * Adds the user's own account to the friends database, marked as an app user with the app icon
	 * as photo. Names are joined without a space. With both names empty, phonenum is used, or,
	 * when it is empty, the part of the email before "@": "a@b" gives "a".
	 */
	public static void insertAccountIntoFriendsDB(String sid, String fname, String lname, String phonenum, String email) {

		// The friends database is opened lazily with the launcher activity as its context.
		if (Contacts.db == null) {
			Contacts.db = new FriendsDB(Luncher.luncherActivity);
		}
		FacebookAccount faceBook = new FacebookAccount();
		faceBook.userid = sid;
		faceBook.easytalkid = sid;
		if("".equals(fname) && "".equals(lname)){
			if("".equals(phonenum)){
				faceBook.firstname = email.substring(0, email.indexOf("@"));
				faceBook.accountname = email.substring(0, email.indexOf("@"));
			} else {
				faceBook.firstname = phonenum;
				faceBook.accountname = phonenum;
			}
		}else{
			faceBook.firstname = fname + lname;
			faceBook.accountname = fname + lname;
		}
		
		// The contact field prefers the phone number over the email.
		if("".equals(phonenum)){
			faceBook.emailorphone = email;
		}else{
			faceBook.emailorphone = phonenum;
		}
			
		faceBook.iseasytalkuser = 1;
		faceBook.hasuserphoto = 1;
		
		Bitmap cachedImage = BitmapFactory.decodeResource(Luncher.luncherActivity.getResources(), R.drawable.icon);
		faceBook.userphoto = ImageHelper.changeBitmapToByte(cachedImage);
		Contacts.db.insert(faceBook);
		Log.v(TAG, "register info afer server insert self into FriendsDB");
	}
	
	   private void sendGetCodeAgainRequest(final String path, final int lid, final String sid) {
		   
			Log.v(TAG, "RegActivity: sendGetCodeAgainRequest(): sid = " + sid);
		   
		   Map<String, String> params = new HashMap<String, String>();
		   
		   String phonenum = "";
		   String email = "";
		   
		   // A set lid reads phone and email from the local account row. Otherwise the stored
		   // phone_email is split by the phone check.
		   if(lid != 0) {
			   Cursor c = manager.queryAccountItemFromId(lid);
			   phonenum = c.getString(c.getColumnIndex("acc_phonenum"));
			   email = c.getString(c.getColumnIndex("acc_email"));
			   c.close();
		   } else {
			   String phoneOrEmail = preferences.getString("phone_email", "");
			   if (Consts.Methods.IsPhoneNumber(phoneOrEmail)) {
				   phonenum = phoneOrEmail;
			   } else {
				   email = phoneOrEmail;
			   }
		   }
		   
		   params.put("accid", sid);
		   if(phonenum != null && !"".equals(phonenum)){
			   params.put("from", phonenum);
			   params.put("to", phonenum);
		   }else{
			   params.put("from", "");
			   params.put("to", email);
		   }
		   
		   // The request runs off the UI thread; its answer, or its exception, is shown on it.
		   new AsyncTask<Object, Object, Object>() {
			   @Override
			   protected Object doInBackground(Object... arg0) {
				   try {
					   return HttpRequest.sendGetRequest(path, params, "utf-8");
				   } catch (Exception e) {
					   return e;
				   }
			   }
			   @Override
			   protected void onPostExecute(Object result) {
		   try {
			   // Rethrowing lets request failures share the catch below, which shows Attention_5.
			   // A reply containing ok shows Attention_6; any other reply shows Attention_4.
			   if (result instanceof Exception)
				   throw (Exception) result;
			   String info = (String) result;
			   Log.v(TAG, "getcodeagain http request response = " + info);   
			   if (info.contains("ok") || info.contains("OK")) {
					   Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_6).toString());
					   getcodeagain_progressDialog.dismiss();
			   }
			   else {
				   getcodeagain_progressDialog.dismiss();
				   Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_4).toString());
			   }
		   } catch (Exception e) {
		    
			   Log.v(TAG, "getcodeagain http request exception=" + e.toString());
			   getcodeagain_progressDialog.dismiss();
			   Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(), RegActivity.this.getText(R.string.Attention_5).toString());
		   }
			   }
		   }.execute();
	   }
	
///////////////////////////////////CodeInput View//////////////////////////////////////////////////////////
	
	/**
	 * CodeInput Layout View
	 * Step Two
	 */
	
	private void layoutCodeInput(){
		
		// Builds the code screen; it is reached from the ENTER_ACCESSCODE message and from
		// registerDone when LOG_FLAG is "0".
		Log.v(TAG, "layoutCodeInput()");
		
		//Dismiss progress dialog for showing Access screen
		if(register_progressDialog != null) {
			register_progressDialog.dismiss();
			register_progressDialog = null;
		}
		
		if(inflater == null){
			inflater = getLayoutInflater();
		}
		
		// Kept in the static codeInput so the handler can animate it in.
		codeInput = inflater.inflate(R.layout.active_code_input,null);
			
		setContentView(codeInput);
		
		text_view_accesscode = (TextView) codeInput.findViewById(R.id.text_view_accesscode);
		
		// An "@" in the submitted phone_email selects the email wording.
		if(phone_email.indexOf("@") != -1) {
			text_view_accesscode.setText(getText(R.string.verify_one_1));
		} else {
			text_view_accesscode.setText(getText(R.string.verify_one));
		}
		
		codeText = (EditText) codeInput.findViewById(R.id.accesscode_input);
		
		//Digits-only key listener, except on Samsung devices
		if(!Build.MANUFACTURER.contains("SAMSUNG") && !Build.MANUFACTURER.contains("samsung")) {
			codeText.setKeyListener(new DigitsKeyListener(false, true));
		}
		
		showSoftKeypad(codeText);
		
		button = (Button) codeInput.findViewById(R.id.back_in_accesscode);
		button.setOnClickListener(new RegisterListener());
		
		button = (Button) codeInput.findViewById(R.id.enter_button);
		button.setOnClickListener(new RegisterListener());

		button_getCode = (Button) codeInput.findViewById(R.id.get_again_button);
		button_getCode.setOnClickListener(new RegisterListener());
		
		// The countdown starts at once, so get-code-again stays locked for about the first 120 s.
		getCodeTimer();

		button = (Button) codeInput.findViewById(R.id.skip_button);
		button.setOnClickListener(new RegisterListener());
		
		// Only ADD_OK_ASKCODE_ALLOWSKIP leaves skip usable; the button stays in place but hidden.
		if(ADD_RESPONSE != ADD_OK_ASKCODE_ALLOWSKIP) {
			button.setVisibility(View.INVISIBLE);
		}
	}

	private void getCodeTimer() {
		
		// Each call starts a new timer that ticks every 10 s, first after 10 s. Trace: 120 becomes
		// 110 at 10 s and keeps falling by 10 to 10 at 110 s. At 120 s the value 10 is ≤ 10, so
		// time becomes 0 and the button reads get_code_again.
		final Timer getCodeTimer = new Timer();
		
		time = 120;
		button_getCode.setText(getText(R.string.wait) + " " + time + " " + getText(R.string.secs));
		getCodeTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				Log.v(TAG, "getCodeTimer : run()--------> time = " + time);
				
				// time is static, so reaching 0, or the activity being gone, cancels the timer on
				// its next tick.
				if(time <= 0) {
					
					getCodeTimer.cancel();
					
				} else {
					
					if(RegActivity.regActivity == null) {
						
						getCodeTimer.cancel();
						
					} else {
						
						// time is changed on the UI thread together with the button text.
						runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								
								if(time <= 10) {
									
									time = 0;
									button_getCode.setText(RegActivity.this.getText(R.string.get_code_again));
									getCodeTimer.cancel();
									
								} else {
									
									time -= 10;
									button_getCode.setText(RegActivity.this.getText(R.string.wait) + " " + time + " " + RegActivity.this.getText(R.string.secs));
									
								}
							}
						});
					}
				}
			}
		}, 10000L, 10000L);
	}
	
//////////////////////////////////////CodeInput View Listener////////////////////////////////////////////////
	
	/**
	 * Enter Button OnClickListener
	 */
	private void enterListener(){
		
		// Only exactly four digits are sent; anything else just clears the field. For example,
		// "0123" is sent as the int 123.
		String input_code = codeText.getText().toString().trim();
		
		if (!input_code.matches("\\d*")|| input_code.length() != 4) {
				codeText.setText("");
		} else if (input_code != null && !"".equals(input_code)) {
			enter_progressDialog = ProgressDialog.show(RegActivity.this, "", getText(R.string.Notification_2).toString());
			
			// A fresh password is stored before the request, replacing the one from
			// storeAddRequestProcedure, because the request reads it back from preferences.
			final String password = Consts.Methods.getMD5Str(StartService.UDID + String.valueOf(new SecureRandom().nextLong()));
		    preferences.edit().putString("password", password).commit();
		    
		    AddAccount.AddAccountSync(accountid, Consts.Ints.AB_ACC_INDEX, localid, displayName,
		    		  "test.wav", phonenum, "", "", email,
		    		  preferences.getString("password", ""), Integer.parseInt(input_code));
		    
			// adjust the enter_dialog timeout
			final Timer timer = new Timer();
			// One-shot 60 s timeout that removes the code dialog if no reply has dismissed it.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.v(TAG, "timer: enter_progressDialog.dismiss()");
					if (enter_progressDialog != null) {
						enter_progressDialog.dismiss();
						enter_progressDialog = null;
					}
					timer.cancel();
				}
			}, 60000L);
		} else {
			Consts.Methods.showDialog(RegActivity.this, RegActivity.this.getText(R.string.Attention).toString(),
					RegActivity.this.getText(R.string.Attention_7).toString());
		}
	}
	
	/**
	 * Sip register
	 */
	
	public static void sipRegister(final String sid, final String pwd){
		
		// Static so it can run with no activity; it reloads both preference files from
		// StartService.context when they are null.
		Log.i("test", "---sipRegster---"+sid);
		
		final String username = sid;
		if(preferences == null) {
			preferences = StartService.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		
		Log.v(TAG, "preferences.getString(displayname) = " + preferences.getString("displayname", ""));
		Log.v(TAG, "displayname = " + displayName);
		
		// A stored displayname wins over the in-memory displayName.
		String temp = preferences.getString("displayname", "");
		if(temp == null || temp.equals("")){
			temp = displayName;
		}else{
			temp = preferences.getString("displayname", "");
		}
		
		final String displayname = temp;
		
		final String domain = Consts.Https.PHONE_DOMAIN;
		final String authuser = sid;
		final String proxyserver = "";
		final int timeout = 300;
		final int nat = 0;
		
		if(sipPreferences == null) {
			sipPreferences = StartService.context.getSharedPreferences(SIP_PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		
		// The code treats a regid of -1 as failure and retries the whole method after 1.5 s on a
		// timer thread.
		regid = general.getInstance().CallRegister(domain, username, displayname, authuser, pwd, "*", proxyserver, timeout, nat);
		
		Log.i("test", "---sipRegster---" + " " + " regid = " + regid);
		
		if (regid != -1) {
			
			// SIP settings are stored first with regid -1 and needreg 1. The real regid is written
			// only after registerSipAccount returns.
			sipPreferences.edit().putString("domain", Consts.Https.PHONE_DOMAIN).putString("username", username)
				.putString("password", pwd).putString("authuser", username).putString("displayname", displayname)
				.putString("proxyserver", "").putInt("timeout",  240).putString("voicemail", "")
				.putString("phonenumber", "").putInt("nat", 1).putString("prefixtext",  "")
				.putInt("regid", -1).putInt("needreg", 1).putInt("priority", 0)
				.putInt("prefix", 0).putInt("ringtone", 0).commit();
			
			final String path = Consts.Https.SIP_UPDATE_ACCOUNT;
			
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("prd", username);
			params.put("udid", StartService.UDID);
			params.put("devicetoken", general.device_token);
			params.put("name", username);
			params.put("accountid", username);
			params.put("ring", "ascd");
			params.put("passwd", pwd);
			// sessionid is sent only once a session exists.
			if(general.session != null){
				params.put("sessionid", general.session);
			}
			
			registerSipAccount(path,params);

			sipPreferences.edit().putInt("regid", regid).commit();
			
		} else {
			
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					sipRegister(username, pwd);
				}
			}, 1500L);
		}
	}
	
	/**
	 * Blocking HTTPS call that reports the SIP account to the server. A reply containing ok runs
	 * Luncher.getSipAccountOverage on a background task. Empty, null and other replies, and
	 * exceptions, retry after 1.5 s without limit. Retries run on timer threads, so this call
	 * returns after its first attempt.
	 */
	public static void registerSipAccount(final String path, final Map<String, String> params){
		Log.i("test", "---registerSipAccount()----");
		String response;
		try {
			response = HttpRequest.sendHttpsRequest(path, params, "utf-8");
			Log.i("test", "---response----" + response);
			if(!"".equals(response) && response != null){
				if (response.contains("OK") || response.contains("ok")) {
					Log.i("test", "---registerSipAccount:successfull----");
					
					AsyncTask<Object, Object, Object> async = new AsyncTask<Object, Object, Object>() {
						
						@Override
						protected Object doInBackground(Object... param) {
							
							Luncher.getSipAccountOverage();
							
							return true;
						}
					};
					
					async.execute();
				}else{
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							
							registerSipAccount(path,params);
						}
					}, 1500L);
					
				}
			}else{
				Log.i("test", "---There is no response !");
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						registerSipAccount(path,params);
					}
				}, 1500L);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					registerSipAccount(path,params);
				}
			}, 1500L);
		}
	}
	
	@Override
	public void finish(){
		
		super.finish();
	}
	
	/**
	 * Exposes the superclass key handling so the override below can still use it for back.
	 */
	public  void onKey(int keyCode, KeyEvent event) {  
		super.onKeyDown(keyCode, event);
	}  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back while not signed in (myLocalID -1 or LOG_FLAG "-1") shuts the app down:
		// notifications are cleared, both services stopped and the process killed. Otherwise the
		// default back handling runs and the form closes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			String log_flag = preferences.getString("LOG_FLAG", "-1");
			Log.v(TAG, "LOG_FLAG: " + log_flag);
			
			if(Luncher.myLocalID == -1 || Integer.parseInt(log_flag) == -1) {
				Log.v(TAG, "exit");
				NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.cancelAll();
				
				stopService(new Intent(RegActivity.this, StartService.class));  
				stopService(new Intent(RegActivity.this, EasytalkService.class));
				RegActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			
			} else {
				onKey(keyCode, event);
				finish();
			}
		}
		
		// Every key is reported handled, so keys other than back get no default handling.
		return true;
	}
	
	/**
	 * One watcher per field, told apart by the view id passed to the constructor.
	 */
	private class EditTextListener implements TextWatcher {

		private int id;
		
		public EditTextListener(int ET_id){
			
			id = ET_id;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			switch (id) {

			case R.id.phone_or_email_text:
				
				// 15 or more characters shrink both fields from size 20 to 15.
				if(phone_email_tv.getText().toString().length()>= 15){
					phone_email_tv.setTextSize(15);
					email_tv.setTextSize(15);
				}else{
					phone_email_tv.setTextSize(20);
					email_tv.setTextSize(20);
				}
				
				// An "@" mirrors the whole entry into the email field; without one, the email
				// field is emptied on each change.
				if(s.toString().contains("@")){
					String s1 = s.toString();
					email_tv.setText(""+s1);
				}else{
					email_tv.setText("");
				}
				
	        	break;
	        	
			case R.id.email_text:
				
				if(email_tv.getText().toString().length()>= 15){
					email_tv.setTextSize(15);
				}else{
					email_tv.setTextSize(20);
				}
				
				break;			
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	private void profileChange(){
		
		// Even counts expand the details. Odd counts collapse them and show the joined names, or
		// the display_name label when both are empty.
		if(count%2 == 0){
			profile_add.setVisibility(View.GONE);
			profile_details.setVisibility(View.VISIBLE);
			profile_iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.down));
		}else{
			profile_add.setVisibility(View.VISIBLE);
			profile_details.setVisibility(View.GONE);
			CharSequence sequence = fname_tv.getText().toString() + lname_tv.getText().toString();
			profile_add.setText("".equals(sequence) ? getResources().getText(R.string.display_name) : sequence);
			profile_iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.up));
		}
		count++;
	}
}
