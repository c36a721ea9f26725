// Stand-in for the Alipay helper code: logging and an alert dialog.
package com.alipay.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class BaseHelper {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void showDialog(Activity context, String title, String message, int iconResId) {
		new AlertDialog.Builder(context).setIcon(iconResId).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
