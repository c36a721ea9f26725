/*
 * Checks that the registration id from the push service reaches the server. After boot, the test
 * waits until the app has stored its sender in the c2dm preferences, broadcasts a REGISTRATION
 * carrying an id, signs up, and reads the token the stub account store kept.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {

	@Test
	public void registrationIdGoesToServerInStartPacket() throws Exception {
		Host.boot();
		Host.launch(null, 100);
		final Context app = RuntimeEnvironment.getApplication();
		// the push service answers the app's registration request
		assertTrue(Host.until(() -> app.getSharedPreferences("com.google.android.c2dm", 0).getString("sender", null) != null, 10000));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", "APA91bHun4MxP5egoKMwt2KZFBaFUH-1RYqx"));
		String id = SignedIn.signUp("5551234");
		assertEquals("APA91bHun4MxP5egoKMwt2KZFBaFUH-1RYqx", Accounts.get(id).token);
	}
}
