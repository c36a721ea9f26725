/*
 * Reports the result of a Facebook login with a long toast and records it in the static
 * Luncher.facebookAccountisLogged flag. The flag is set true on success and false on failure, and
 * a failure also shows its error text.
 */
package com.dalnodex.ui;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.SessionEvents;
import com.dalnodex.easytalk.Luncher;

public class SampleAuthListener implements SessionEvents.AuthListener {
    private Activity mActivity;

    public SampleAuthListener(Activity activity) {
        mActivity = activity;
    }

    public void onAuthSucceed() {
        Toast.makeText(mActivity, "You have logged in! ", Toast.LENGTH_LONG).show();
        Luncher.facebookAccountisLogged = true;
    }

    public void onAuthFail(String error) {
        Toast.makeText(mActivity, "Login Failed: " + error, Toast.LENGTH_LONG).show();
        Luncher.facebookAccountisLogged = false;
    }
}
