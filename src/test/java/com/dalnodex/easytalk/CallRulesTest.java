/*
 * Checks two call rules in isolation. The first is how getfinalNum turns a dialled string into the
 * number sent to the SIP gateway, given DialPadActivity's static country, international and
 * long-distance prefixes. The second is that the call library's connected-call callback updates
 * the call state even when Luncher's handler is null.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The rules calls rest on: a dialled number as the SIP gateway gets it; a call connecting without Luncher. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

	/**
	 * Sets the statics that getfinalNum reads; they persist between calls, so every call passes
	 * all three. For example, with 33, 00 and 0, the input 0612345678 loses its trunk 0 and gains
	 * 33, giving 33612345678.
	 */
	static String finalNum(String country, String international, String longDistance, String num) {
		DialPadActivity.countryCodeNum = country;
		DialPadActivity.internationalPrefix = international;
		DialPadActivity.longdistancePrefix = longDistance;
		return DialPadActivity.getfinalNum(num);
	}

	@Test
	public void dialledNumbersTakeTheCountryCode() {
		// France: international 00, trunk 0
		assertEquals("447700900002", finalNum("33", "00", "0", "00447700900002"));
		assertEquals("33612345678", finalNum("33", "00", "0", "0612345678"));
		assertEquals("447700900002", finalNum("33", "00", "0", "+447700900002"));
		assertEquals("33612345678", finalNum("33", "00", "0", "612345678"));
		// United Kingdom as the app's country table has it: no trunk prefix
		assertEquals("447700900002", finalNum("44", "00", "", "7700900002"));
		assertEquals("33612345678", finalNum("44", "00", "", "+33612345678"));
		// Greece as the app's country table has it
		DatabaseManager countries = new DatabaseManager(org.robolectric.RuntimeEnvironment.getApplication());
		// The country table is filled first so getCountryPrefix can find Greece's row, whose first
		// two entries become the international and long-distance prefixes.
		countries.insertCountryItems(null);
		String[] greece = countries.getCountryPrefix("30");
		assertEquals("302101234567", finalNum("30", greece[0], greece[1], "2101234567"));
	}

	@Test
	public void aCallConnectsWithTheMainScreenGone() throws Exception {
		// With no main-screen handler, the private callback invoked through reflection must still
		// set the call state and the call id.
		Luncher.cbHandler = null;
		Method m = general.class.getDeclaredMethod("onConnectedCall", String.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, "", 1, 3);
		assertEquals(general.CallEstablished, general.callState);
		assertEquals(3, general.callid);
	}
}
