// Stand-in for the Alipay payment wrapper: no Alipay service is reachable here, so every payment ends unpaid.
package com.alipay.android;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dalnodex.easytalk.Settings;

public class VnetPaypal {
	private static ProgressDialog progress;
	private Activity activity;

	public VnetPaypal(Activity activity) {
		this.activity = activity;
	}

	// The result string goes to Settings.mHandler with what 1 (Settings.request), where Settings reads it.
	public void initAlipay(String subject, String price) {
		progress = ProgressDialog.show(activity, null, subject);
		Settings.mHandler.obtainMessage(1, "resultStatus={4000};memo={Payment service not available};result={}").sendToTarget();
	}

	public static void closeProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
}
