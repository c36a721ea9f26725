package com.dalnodex.easytalk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Accounts;

@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {

	/** The registration screen the launcher reached: number, code from the server, on to Luncher. Gives the account id. */
	static String signUp(String phone) throws Exception {
		assertTrue(Host.until(() -> Host.find(RegActivity.class) != null, 15000));
		final Activity reg = Host.find(RegActivity.class);
		((EditText) reg.findViewById(R.id.phone_or_email_text)).setText(phone);
		reg.findViewById(R.id.register_done).performClick();
		final android.content.SharedPreferences store = reg.getSharedPreferences("REG_STORE", 0);
		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null
				&& Accounts.get(store.getString("accountid", "")) != null && Accounts.get(store.getString("accountid", "")).code != null, 20000));
		String id = store.getString("accountid", "");
		((EditText) reg.findViewById(R.id.accesscode_input)).setText(Accounts.get(id).code);
		reg.findViewById(R.id.enter_button).performClick();
		assertTrue(Host.until(() -> Host.top() instanceof Luncher && general.session != null && general.session.length() == 32, 20000));
		return id;
	}

	@Test
	public void registrationIdGoesToServerInStartPacket() throws Exception {
		Host.boot();
		Host.launch(null, 100);
		final Context app = RuntimeEnvironment.getApplication();
		// the push service answers the app's registration request
		assertTrue(Host.until(() -> app.getSharedPreferences("com.google.android.c2dm", 0).getString("sender", null) != null, 10000));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", "APA91bHun4MxP5egoKMwt2KZFBaFUH-1RYqx"));
		String id = signUp("5551234");
		assertEquals("APA91bHun4MxP5egoKMwt2KZFBaFUH-1RYqx", Accounts.get(id).token);
	}
}
