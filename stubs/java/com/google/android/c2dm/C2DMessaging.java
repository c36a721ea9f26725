// Stand-in for the C2DM client library: registration requests. There is no push service here; the request is only recorded.
package com.google.android.c2dm;

import android.content.Context;

public class C2DMessaging {

	// Records the sender in the library's preferences ("com.google.android.c2dm", key "sender").
	public static void register(Context context, String senderId) {
		context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit()
				.putString("sender", senderId).commit();
	}
}
