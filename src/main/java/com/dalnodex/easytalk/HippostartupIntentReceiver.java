/*
 * On each broadcast it receives, logs the intent's action and data, stores -1 under "regid" in the
 * SIP_PREFERENCE_NAME preferences, and then starts StartService.
 */
package com.dalnodex.easytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class HippostartupIntentReceiver extends BroadcastReceiver 
{	
	public static final String	TAG	= "HippostartupIntentReceiver";

	public void onReceive(Context context, Intent intent) 
	{
		Log.v(TAG, "onReceive: intent = " + intent);
		// The null check only guards the logging; the preference reset and the service start run
		// even for a null intent.
		if(intent != null){
			String action = intent.getAction();
			String data = intent.getDataString();
			Log.v(TAG, "action = " + action);
			Log.v(TAG, "data = " + data);
		}
		
		
        final String PREF_NAME = "SIP_PREFERENCE_NAME";
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
        // commit() writes synchronously, so the read below always sees and logs -1.
        pref.edit().putInt("regid", -1).commit();
        int registerId = pref.getInt( "regid" , -1);
        Log.i(TAG, ":regid = " + registerId);	
        System.out.println("Start ----------->StartService");
        Intent mBootIntent = new Intent(context, StartService.class);
        mBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(mBootIntent);
                  
	}
}
