/*
 * Hangs up the current call when the system broadcasts that it is shutting down; other actions are
 * ignored.
 */
package com.dalnodex.easytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rallanex.asip.general.general;

public class ShutdownReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ShutdownReceiver";
	private String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	
	public void onReceive(Context context, Intent intent){
		
		Log.i(TAG, "onReceive()");
		String action = intent.getAction();
		
		if (action.equals(ACTION_SHUTDOWN)) {
			Log.i(TAG, "Shut down this system!!!");
			// Without a call in progress there is nothing to hang up, so shutdown goes on
			// untouched.
			if (general.isInCall()) {		
				general.getInstance().HangUp();
			}
			
		}
	}

}
