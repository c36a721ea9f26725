/*
 * Shows the start image, then starts the background service and opens Luncher. onCreate picks the
 * image by language, resets the stored "regid" to -1 when StartService.context is null, and keeps
 * any phone number from the intent's data in the static phone field. Each onResume posts
 * START_EASYTALK to mHandler after 200 ms. startEasytalk starts StartService; with a network it
 * posts START_LUNCHER after another 1000 ms, and without one it shows a dialog whose OK opens
 * Luncher. startLuncher then finishes this screen.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Start extends Activity {

    private static String TAG = "Start";
    
    public static final int START_EASYTALK = 0;
    public static final int START_LUNCHER = 1;
    
    public static Context basecontext;
    
    private SharedPreferences sipPreferences;
    public static String phone = null;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		basecontext = getBaseContext();
		setContentView(R.layout.start);
		
		ImageView startImage = (ImageView)findViewById(R.id.start_bg);
		
		String language = Locale.getDefault().getLanguage();
		Log.v(TAG, "language = " + language);
		if(language.equals("zh")){			
			startImage.setBackgroundResource(R.drawable.start_zh);
		}

		// Mode 0 keeps these preferences private to the app.
		sipPreferences = getSharedPreferences("SIP_PREFERENCE_NAME", 0);
		Log.v(TAG, "StartService.context = " + StartService.context);
		// While StartService.context is null the stored "regid" is forced to -1, so the read below
		// gives -1.
		if(StartService.context == null) {
			sipPreferences.edit().putInt("regid", -1).commit();
		}
		int reg = sipPreferences.getInt("regid", -1);
		Log.i(TAG, ":regid = " + reg);
		
		Intent intent = this.getIntent();
		if (intent != null){
			String action = intent.getAction();
			Log.v(TAG,"action = " + action);
			
			phone = intent.getDataString();
			Log.v(TAG,"phone = " + phone);
			if(phone != null) {
				phone = Uri.decode(phone.substring(4));// strip the four-character URI scheme prefix and decode ("%2B" is "+")
				// When a number came in, Luncher's "Calls" tab is selected if its tab host exists.
				if (Luncher.tabHost != null) {					
					Luncher.tabHost.setCurrentTabByTag("Calls");
				}
			} 
			Log.v(TAG, "phone = " + phone);
		}
		
		
	}

     
     @Override 
     protected void onResume() {
    	 super.onResume();
    	 Log.v(TAG, "onResume()");
    	 // The timer's task runs off the main thread, so it only posts a message; mHandler does
    	 // the work on the main thread.
    	 new Timer().schedule(new TimerTask() {
    		 
 			@Override
 			public void run() {
 				Message msg = new Message();
 				msg.what = START_EASYTALK;
				mHandler.sendMessage(msg);
 				
 			}
 		}, 200);
     }
     
     
     
     private void startEasytalk(){
    	 System.out.println("Start ----------->StartService");
    	 startService(new Intent(this, StartService.class));
    	 // StartService is started whatever the network state; only the path to Luncher differs.
    	 if(!hasInternet(this)) {
				Log.v(TAG, TAG + ": Internet is unavailable");
					new AlertDialog.Builder(this).setTitle("Attention").setMessage(getText(R.string.check_current_network)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							startLuncher();
							
						}
					}).show();
		 	} else {
			
					new Timer().schedule(new TimerTask() {
		
							@Override
							public void run() {
								Message msg = new Message();
					 		 	msg.what = START_LUNCHER;
								mHandler.sendMessage(msg);
								
							}
					 		  }, 1000);
		 }

     }
     
     
     
     private void startLuncher() {
    	 
    	 // REORDER_TO_FRONT brings an existing Luncher forward instead of stacking a new one.
    	 // Finishing here drops the start screen from the back stack.
    	 Intent mIntent = new Intent().setClass(this, Luncher.class).setFlags(
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	 
			startActivity(mIntent);
			finish();

     }
     
     
     /**
 	 * 現在の携帯デバイスがインターネットに接続しているかどうかを判断する
 	 * 
 	 * @param context
 	 *            指定context
     */
     public static boolean hasInternet(Context context) {
		
 		// Gives true only for a non-null context with an active network that reports connected;
 		// roaming and non-roaming both give true.
 		boolean flag = false;
 		if (context != null) {
 			ConnectivityManager manager = (ConnectivityManager) context
 					.getSystemService(Context.CONNECTIVITY_SERVICE);
 			NetworkInfo info = manager.getActiveNetworkInfo();
 			if (info != null && info.isConnected()) {
 				if (info.isRoaming()) {
 					flag = true;
 				} else {
 					flag = true;
 				}
 			}
 		}

 		return flag;
 	}
 	
    
    @Override
    protected void onPause()
    {
		super.onPause();
		Log.v(TAG, "onPause()");

    }
    
	
    @Override
	protected void onStart()
	{
		super.onStart();
		Log.v(TAG, "onStart()");

	}
    
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.v(TAG, "onStop()");

	}	 
   
   
	/**
	 * Created with the activity on the main thread, so its messages are handled on the main
	 * looper, where dialogs and startActivity can run.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case START_EASYTALK:
					startEasytalk();
					break;
				case START_LUNCHER:
					startLuncher();
					break;
			}
			
		}
		
	};

     
}
