/*
 * Registers an account through SignedIn, opens Settings, moves to the sound page and taps account
 * info, then waits up to 3 s for RegActivity. It checks that both register buttons are gone and
 * that the registered number fills the phone field. It then sends BACK and expects Luncher on top,
 * the account-info entry still shown, and LOG_FLAG still "1" in RegActivity's preferences.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: viewing the account details (the registration screen without its Register buttons). */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest {

	@Test
	public void accountDetailsShowTheRegisteredAccount() throws Exception {
		SignedIn.register("5550100005");
		Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_sound);
		SignedIn.click(s, R.id.account_info);
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity, 3000));
		RegActivity r = (RegActivity) Host.top();
		assertEquals(View.GONE, r.findViewById(R.id.register_done).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.button_ok).getVisibility());
		assertEquals("5550100005", ((EditText) r.findViewById(R.id.phone_or_email_text)).getText().toString());

		// BACK returns to the sound page, still signed in
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.until(() -> Host.top() instanceof Luncher, 3000));
		assertTrue(s.findViewById(R.id.account_info).isShown());
		assertEquals("1", r.getSharedPreferences(RegActivity.PREFERENCE_NAME, 0).getString("LOG_FLAG", ""));
	}
}
