/*
 * Signs a user in through the registration helper, opens Settings and checks both of its entries.
 * The invite entry must start a chooser whose title comes from a string resource. Inside the
 * chooser is a plain-text send intent whose subject and body also come from string resources. The
 * About entry must switch the settings page to its About view, and the title bar's back button
 * must bring the Settings list back.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: inviting friends through the share chooser, and the About page. */
@RunWith(RobolectricTestRunner.class)
public class InviteAboutTest {

	@Test
	public void inviteSharesTheInvitationAndAboutOpens() throws Exception {
		SignedIn.register("5550100008");
		Settings s = SignedIn.settings();
		s.findViewById(R.id.setting_invite).performClick();
		// The chooser is the next activity the shadowed application recorded as started. The send
		// intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(s.getString(R.string.Str_message), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(s.getString(R.string.Subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(s.getString(R.string.Invite), send.getStringExtra(Intent.EXTRA_TEXT));

		// Gives pending work 300 ms before the About click.
		Host.run(300);
		SignedIn.click(s, R.id.setting_about);
		// Five is the page index the About click is expected to leave in Luncher's static field.
		assertEquals(5, Luncher.settings_current_page);
		assertTrue(Settings.about_view.isShown());
		SignedIn.titleBack();
		// The About entry being shown again means back returned to the Settings list, not to
		// another page.
		assertTrue(s.findViewById(R.id.setting_about).isShown());
	}
}
