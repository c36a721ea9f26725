/*
 * Registers a new install through RegActivity against the stub servers and checks what the account
 * server stored. The class also holds static steps that other tests import. openRegistration boots
 * and waits for the screen, submit and enterCode fill a field and press, and issuedCode and prefs
 * read the account id kept in "REG_STORE". dialogText and text read the showing alert and string
 * resources, and restartMessageServer bounces the stub message server.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Accounts;

/** Job 2: register with a phone number and names on RegActivity, through the message server's verdict. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerWithPhoneNumberAndNames() throws Exception {
		final RegActivity reg = openRegistration();
		((EditText) reg.findViewById(R.id.first_name_text)).setText("Ann");
		((EditText) reg.findViewById(R.id.last_name_text)).setText("Lee");
		// Only the local number is typed; the detected country code is prefixed, so 7700900123 is
		// stored as 447700900123.
		submit(reg, "7700900123");
		// The static progress dialog shows while the server's verdict is pending.
		assertTrue(RegActivity.register_progressDialog.isShowing());
		// The code-entry field appearing, within 15 s, marks the server's acceptance.
		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null, 15000));

		// The account id was saved in REG_STORE; the empty default would find no account.
		Accounts.Account a = Accounts.get(prefs().getString("accountid", ""));
		assertEquals("447700900123", a.phone);
		// The stored name joins first and last name with a space.
		assertEquals("Ann Lee", a.name);
		assertEquals("Lee", a.lastname);
		assertEquals("test.wav", a.ring);
		// The server's account id is also written to the local account table at AB_ACC_INDEX.
		assertEquals(a.id, new DatabaseManager(reg).getAccountLocalIdStr(Consts.Ints.AB_ACC_INDEX));
		assertEquals(View.INVISIBLE, reg.findViewById(R.id.skip_button).getVisibility());
	}

	/** A new install launched from Start, up to the registration screen with the country detected. */
	static RegActivity openRegistration() throws Exception {
		Host.boot();
		Host.launch(null, 100);
		// Waits, up to 15 s, until RegActivity is on top and its static progress dialog has been
		// set back to null.
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity && RegActivity.register_progressDialog == null, 15000));
		return (RegActivity) Host.top();
	}

	static void submit(RegActivity reg, String number) {
		((EditText) reg.findViewById(R.id.phone_or_email_text)).setText(number);
		reg.findViewById(R.id.register_done).performClick();
	}

	/** Enters the code the server issued for the account waiting on the code screen. */
	static void enterCode(RegActivity reg, String code) {
		((EditText) reg.findViewById(R.id.accesscode_input)).setText(code);
		reg.findViewById(R.id.enter_button).performClick();
	}

	static String issuedCode() {
		return Accounts.get(prefs().getString("accountid", "")).code;
	}

	/** The message server goes down and comes back: every connection to it drops. */
	static void restartMessageServer() throws Exception {
		stubserver.MessageServer.stop();
		// Retries without limit until the port binds.
		while (true) {
			try {
				stubserver.MessageServer.start();
				return;
			} catch (java.net.BindException e) { // a closed listener frees its port a moment later
				// Each failed attempt stops the server again and sleeps 100 ms before retrying.
				stubserver.MessageServer.stop();
				Thread.sleep(100);
			}
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("REG_STORE", Context.MODE_PRIVATE);
	}

	static SharedPreferences sipPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert exists or it is not showing; String.valueOf turns a null message into
		// "null".
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static String text(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}
}
