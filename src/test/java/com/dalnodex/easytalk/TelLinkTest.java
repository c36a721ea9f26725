/*
 * Hands the app a tel: link while its SIP registration is down, and checks that the call is placed
 * once registration returns. It signs in, broadcasts the Wi-Fi network as disconnected until regid
 * drops to -1, then broadcasts it back. It resolves the VIEW intent through the package manager
 * and launches the chosen activity. The dial pad must reach Connected with the number turned into
 * a SIP URI and Start.phone cleared, and the call is then ended.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 4: a tel: link from another app, handed over while the SIP registration is being renewed. */
@RunWith(RobolectricTestRunner.class)
public class TelLinkTest {

	@Test
	public void telLinkIsCalledOnceRegistered() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		CallSteps.registrationSettled(); // no answer to the login's registration still to come
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// Built with the active network's own type, so the app sees that same network go down.
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, wifi.getType(), 0, false, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, down));
		// The registration is dropped when the network goes, which is what makes the link arrive
		// during renewal.
		assertTrue(Host.until(() -> CallSteps.regid() == -1, 3000));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));

		// another app hands over tel:+447700900002 (as Uri.fromParts encodes it)
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", "+447700900002", null)).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo to = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		Host.launch(view.setComponent(new ComponentName(to.packageName, to.name)), 500);
		// Still -1 right after the launch, so the link is handled before the renewed registration
		// completes.
		assertEquals(-1, CallSteps.regid());
		final DialPadActivity d = (DialPadActivity) DialPadActivity.dialActivity;
		assertTrue(Host.until(() -> d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info)), 15000));
		// The + is dropped and the digits placed in a sip: URI on the server domain.
		assertEquals("sip:447700900002@sip.server.example", general.sipCallNumber);
		assertNull(Start.phone);
		CallSteps.touch(d, R.id.endcall);
	}
}
