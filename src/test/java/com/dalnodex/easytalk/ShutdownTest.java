/*
 * Checks that the system shutdown broadcast ends a call in progress. After signing up and waiting
 * for a positive SIP regid, it places a call directly through general and waits until the call is
 * established. It then sends ACTION_SHUTDOWN and waits for the idle state.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

	@Test
	public void shutdownHangsUpTheActiveCall() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host.boot();
		Host.launch(null, 100);
		SignedIn.signUp("5553456");
		// A regid above 0 shows the login's SIP registration succeeded; MakeSipCall is given that
		// id.
		assertTrue(Host.until(() -> app.getSharedPreferences("SIP_PREFERENCE_NAME", 0).getInt("regid", -1) > 0, 20000));
		// the call the dial pad places for a number (DialPadActivity.makePhoneCall)
		general.isHungup = false;
		general.getInstance().MakeSipCall(app.getSharedPreferences("SIP_PREFERENCE_NAME", 0).getInt("regid", -1), "sip:55501@" + Consts.Https.PHONE_DOMAIN);
		assertTrue(Host.until(() -> general.callState == general.CallEstablished, 5000));
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// Both waits poll general.callState, which the call library updates as the call changes
		// state.
		assertTrue(Host.until(() -> general.callState == general.CallIdle, 5000));
	}
}
