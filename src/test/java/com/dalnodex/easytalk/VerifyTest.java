/*
 * Walks the access-code screen. A wrong code shows Notification_16, and back returns to the number
 * form with the number kept. Submitting again reopens code entry. Asking for the code again after
 * the countdown shows Attention_6 and restarts the countdown at 120. The right code then leads to
 * Luncher with LOG_FLAG set to 1.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 4: the code screen: a wrong code, back to the details, the code again, the right code. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

	@Test
	public void enterTheCodeFromTheWebServer() throws Exception {
		final RegActivity reg = openRegistration();
		submit(reg, "7700900456");
		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null, 15000));

		// The wrong code is the issued one plus one, kept to four digits: 0042 becomes 0043, and
		// 9999 wraps to 0000.
		enterCode(reg, String.format("%04d", (Integer.parseInt(issuedCode()) + 1) % 10000));
		assertTrue(Host.until(() -> text(R.string.Notification_16).equals(dialogText()), 10000));

		reg.findViewById(R.id.back_in_accesscode).performClick();
		assertNull(reg.findViewById(R.id.accesscode_input));
		assertEquals("7700900456", ((EditText) reg.findViewById(R.id.phone_or_email_text)).getText().toString());
		reg.findViewById(R.id.register_done).performClick();
		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null, 15000));

		// the countdown over, the code again: the web server issues a new one
		Field time = RegActivity.class.getDeclaredField("time");
		time.setAccessible(true);
		// time is a static field, set to 0 by reflection so that the button acts as if the
		// countdown had ended.
		time.setInt(null, 0);
		reg.findViewById(R.id.get_again_button).performClick();
		assertTrue(Host.until(() -> text(R.string.Attention_6).equals(dialogText()), 10000));
		assertTrue(((Button) reg.findViewById(R.id.get_again_button)).getText().toString().contains("120"));

		// issuedCode is read again here, because the renewed request issued a new code.
		enterCode(reg, issuedCode());
		assertTrue(Host.until(() -> Host.top() instanceof Luncher, 15000));
		assertEquals("1", prefs().getString("LOG_FLAG", ""));
	}
}
