/*
 * Checks re-registration with a new number. The user has a verified earlier registration and
 * submits a different number, is asked to re-register, and confirms. Confirming must clear the
 * stored login and SIP state before the new number reaches the server. The preferences are written
 * before Host.boot so that the app starts with a re-registration pending. The helpers submit,
 * text, dialogText, prefs and sipPrefs come from RegisterTest.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Accounts;

/** Job 6: register again with changed details, after an earlier registration. */
@RunWith(RobolectricTestRunner.class)
public class ReregisterTest {

	@Test
	public void reregisterWithAnotherNumber() throws Exception {
		// as an earlier registration and a re-registration not yet verified leave them
		prefs().edit().putString("code", "(+44)United Kingdom").putString("phone_email", "7700900111")
				.putString("displayname", "7700900111").putInt("REG_TIME", 1).putString("LOG_FLAG", "-1").commit();
		sipPrefs().edit().putString("username", "100500").putString("password", "sip").putInt("needreg", 1).putInt("regid", 3).commit();
		Host.boot();
		Host.launch(null, 100);
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity, 10000));
		final RegActivity reg = (RegActivity) Host.top();
		CallSteps.registrationSettled(); // the start's SIP registration, answered before it is cleared
		// The number field starts filled with the previously registered number.
		assertEquals("7700900111", ((EditText) reg.findViewById(R.id.phone_or_email_text)).getText().toString());

		submit(reg, "7700900222");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.Re_register), dialogText());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals("-1", prefs().getString("LOG_FLAG", ""));
		// REG_TIME goes from the seeded 1 to 2.
		assertEquals(2, prefs().getInt("REG_TIME", 0));
		assertEquals(0, prefs().getInt("LoadTime", 1));
		// The SIP username, regid and needreg are cleared even though the start had registered
		// with them.
		assertEquals("", sipPrefs().getString("username", "x"));
		assertEquals(-1, sipPrefs().getInt("regid", 0));
		assertEquals(0, sipPrefs().getInt("needreg", 1));

		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null, 15000));
		// The server's account joins the country prefix from the stored code to the entered
		// number: 44 plus 7700900222 gives 447700900222.
		assertEquals("447700900222", Accounts.get(prefs().getString("accountid", "")).phone);
	}
}
