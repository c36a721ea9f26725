// Stand-in for the C2DM client library: receiver for the push service's broadcasts, forwarded to <package>.C2DMReceiver.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!C2DMBaseReceiver.REGISTRATION.equals(action) && !C2DMBaseReceiver.RECEIVE.equals(action))
			return;
		Intent service = new Intent(action);
		service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		service.putExtras(intent);
		// Unlike the library, no wake lock is held while the service runs.
		context.startService(service);
	}
}
