/*
 * Drives the app through four failing call attempts in one session: a number that is not a
 * registered user, a number with spaces, a call placed while the call library refuses the regid,
 * and a call with no SIP registration. Each case leaves the dial pad ready for the next, so the
 * order matters. The bad regid is written only after registration settles, and the network is
 * dropped last because nothing here brings it back. Dialog text is read through message() and
 * toasts through ShadowToast.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2's refusals and job 3's offer: a number that isn't a user (called as a phone number),
 * spaces, a call the library refuses (no answer, no redial after the end), no SIP registration.
 */
@RunWith(RobolectricTestRunner.class)
public class CallErrorsTest {

	/**
	 * Returns the text of the most recent alert dialog, or null when none was shown or it has been
	 * dismissed, so a dialog dismissed in an earlier step never satisfies a later wait.
	 */
	static String message() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a == null || !a.isShowing() ? null : shadowOf(a).getMessage().toString();
	}

	@Test
	public void notAUserSpacesRefusedCallAndNoRegistration() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		new Peer("447700900002").register("Bob");
		final DialPadActivity d = CallSteps.calls();

		// not an EasyTalk user: the app's offer, and "Yes" calls it through the gateway
		d.sip_uri_box.setText("+447700900009");
		CallSteps.touch(d, R.id.dial_num_call);
		// Both the dialog and the toast must appear, and the toast's text is Notification_13
		// followed by the number exactly as typed, plus sign included.
		assertTrue(Host.until(() -> d.getString(R.string.Attention_23).equals(message()), 8000));
		assertEquals(d.getString(R.string.Notification_13) + "+447700900009", ShadowToast.getTextOfLatestToast());
		// Pressing the positive button places the call, and the SIP URI checked below carries the
		// number without its plus sign.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 5000));
		assertEquals("sip:447700900009@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);

		// spaces are refused with the app's dialog
		d.sip_uri_box.setText("+44 7700 900002");
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.getString(R.string.Attention_2).equals(message()), 3000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a registration id the call library refuses: the call is not answered, the 60 s timer
		// ends it, and the retries stop with it; written once the registration has settled, so that
		// no registration still under way puts a good regid back
		CallSteps.registrationSettled();
		// -2 is not the -1 that means unregistered, so the dial attempt still goes ahead and
		// reaches the call library, which refuses it.
		RuntimeEnvironment.getApplication().getSharedPreferences("SIP_PREFERENCE_NAME", 0).edit().putInt("regid", -2).commit();
		d.sip_uri_box.setText("+447700900002");
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null, 8000));
		Host.run(1000);
		// A second later the screen still shows the remote-party state, because the refused call
		// is never answered.
		assertEquals(d.getString(R.string.Call_RemoteParty), CallSteps.text(d, R.id.call_state_info));
		d.mhandler.sendEmptyMessage(1); // the 60 s no-answer timer fires
		Host.run(100);
		assertTrue(d.findViewById(R.id.dial_num_call) != null);
		// 11 s lets the retries run out; afterwards the call is idle, audio is back in normal mode
		// and a fresh regid above zero has been registered.
		Host.run(11000);
		assertEquals(general.CallIdle, general.callState);
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) d.getSystemService(Context.AUDIO_SERVICE)).getMode());
		assertTrue(CallSteps.regid() > 0);

		// no SIP registration (the mobile network went down; the socket closed): the app can't call
		ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		d.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
		// Losing the mobile network sets regid to -1, which the app reads as no registration.
		assertTrue(Host.until(() -> CallSteps.regid() == -1, 3000));
		d.sip_uri_box.setText("+447700900002");
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> d.getString(R.string.Attention_21).equals(message()), 8000));
		// The refusal comes before the in-call screen is built, so no call state view exists and
		// isInCall stays false.
		assertNull(d.findViewById(R.id.call_state_info));
		assertFalse(DialPadActivity.isInCall);
	}
}
