/*
 * Shows a toast when a Facebook logout begins and another when it ends. Only the finish callback
 * clears the static Luncher.facebookAccountisLogged flag.
 */
package com.dalnodex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.SessionEvents;
import com.dalnodex.easytalk.Luncher;

public class SampleLogoutListener implements SessionEvents.LogoutListener {
    private Activity mActivity;

    public SampleLogoutListener(Activity activity) {
        mActivity = activity;
    }

    public void onLogoutBegin() {
        Toast.makeText(mActivity, "Loggin out... ", Toast.LENGTH_LONG).show();
    }
    
    public void onLogoutFinish() {
        Toast.makeText(mActivity, "You have logged out!  ", Toast.LENGTH_LONG).show();
        Luncher.facebookAccountisLogged = false;
    }
}
