/*
 * Starts from preferences that already hold a registered account and a set login flag, so booting
 * goes straight to the main tabs. Restarting the message server makes the app log in again, and
 * the server refuses the account. The test then expects RegActivity with the attention dialog, and
 * the stored login flag and registration time reset.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 6: a registered install opens the main tabs; when the server refuses its login, it
 * must register again, even after the account details were viewed from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedReregisterTest {

	@Test
	public void refusedLoginForcesRegistration() throws Exception {
		prefs().edit().putString("code", "(+44)United Kingdom").putString("phone_email", "7700900333")
				.putString("accountid", "999999").putString("password", "gone").putString("LOG_FLAG", "1")
				.putInt("REG_TIME", 1).commit();
		RegActivity.isRegister = false; // as Settings' "view account details" leaves it
		Host.boot();
		Host.launch(null, 100);
		assertTrue(Host.until(() -> Host.top() instanceof Luncher, 10000));

		// the connection drops; logging in again, the server refuses the account
		restartMessageServer();
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity, 15000));
		assertTrue(Host.until(() -> text(R.string.Attention_33).equals(dialogText()), 5000));
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.register_done).getVisibility());
		assertEquals("-1", prefs().getString("LOG_FLAG", ""));
		assertEquals(0, prefs().getInt("REG_TIME", 1));
	}
}
