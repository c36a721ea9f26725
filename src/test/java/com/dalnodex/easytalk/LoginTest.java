/*
 * Registers a number through the shared registration helpers with the stub message server set to
 * offer the skip button. It then checks, against the stub's Accounts record, three things: the
 * stored password, the 32-character session, and the provisioned SIP username, password and
 * registration id. Skipping and confirming the dialog must land on Luncher with LOG_FLAG "0" and a
 * credit of "0.00" in the title. An error passed to the call library's private static
 * onDisplayError must then replace the credit text with its message.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import stubserver.Accounts;

/**
 * Job 5: log in with the stored account and password (here where the server lets the user skip
 * the code), the SIP account provisioned and registered, the credit in the Calls title.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void logInProvisionSipAndShowCredit() throws Exception {
		// The stub server's askCode mode that the wait below expects to bring up the skip button.
		stubserver.MessageServer.askCode = 2;
		final RegActivity reg = openRegistration();
		submit(reg, "7700900789");
		// The null check comes first because the button may not be in the current layout yet.
		assertTrue(Host.until(() -> reg.findViewById(R.id.skip_button) != null
				&& reg.findViewById(R.id.skip_button).getVisibility() == View.VISIBLE, 15000));

		// The account id saved in preferences is the key to the stub server's record, whose fields
		// the following lines compare.
		final Accounts.Account a = Accounts.get(prefs().getString("accountid", ""));
		assertEquals(a.password, prefs().getString("password", ""));
		assertTrue(Host.until(() -> general.session != null && general.session.equals(a.session), 10000));
		assertEquals(32, general.session.length());
		assertTrue(Host.until(() -> sipPrefs().getString("password", "").equals(a.sipPassword), 10000));
		assertEquals(a.id, sipPrefs().getString("username", ""));
		// -1 is only the default for a missing key, so any other value means an SIP registration
		// id was stored.
		assertNotEquals(-1, sipPrefs().getInt("regid", -1));

		reg.findViewById(R.id.skip_button).performClick();
		// The skip click raises a dialog, and its neutral button carries on to the main screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Host.until(() -> Host.top() instanceof Luncher, 10000));
		assertEquals("0", prefs().getString("LOG_FLAG", ""));
		assertTrue(Host.until(() -> credit().getVisibility() == View.VISIBLE && "0.00".equals(credit().getText().toString()), 10000));

		// the call library reports the account out of credit
		Method error = general.class.getDeclaredMethod("onDisplayError", int.class, String.class, String.class);
		error.setAccessible(true);
		// The arguments are code 402, the text to show and the account id.
		error.invoke(null, 402, "Not enough credit", a.id);
		assertTrue(Host.until(() -> "Not enough credit".equals(credit().getText().toString()), 5000));
	}

	/** The Calls title's credit; each title change puts in new views. */
	static TextView credit() {
		// The view is looked up on every call rather than kept, since a kept one would go stale.
		return (TextView) Host.top().findViewById(R.id.sipaccount_overage);
	}
}
