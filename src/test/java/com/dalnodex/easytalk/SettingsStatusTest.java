/*
 * Follows the Settings page's connection text through three states by changing Robolectric's
 * ConnectivityManager. It first waits for connected together with a SIP regid. It then marks
 * mobile and Wi-Fi disconnected with no active network and broadcasts CONNECTIVITY_ACTION. Finally
 * it sets mobile to CONNECTING without any broadcast, so only the page's polling can notice. shows
 * compares a view's text with a string resource, and net builds shadow NetworkInfo objects.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job: the connection status on the Settings page, polled every 3 s. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStatusTest {

	@Test
	public void statusShowsConnectedThenDisconnectedThenConnecting() throws Exception {
		SignedIn.register("5550100001");
		final Settings s = SignedIn.settings();
		final TextView status = (TextView) s.findViewById(R.id.setting_status);
		// logged in, SIP-registered, on line
		assertTrue(Host.until(() -> shows(status, R.string.net_status_connected)
				&& s.getSharedPreferences("SIP_PREFERENCE_NAME", 0).getInt("regid", -1) != -1, 8000));

		// the network goes away: the app closes its connection
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		// With no active network and both types disconnected, either type the app asks about reads
		// as down.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
		// 5000 ms leaves room for the broadcast handler plus at least one 3 s poll.
		assertTrue(Host.until(() -> shows(status, R.string.net_status_disconnected), 5000));

		// a network coming up
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING));
		// No broadcast is sent here, so this state can reach the text only through the periodic
		// poll.
		assertTrue(Host.until(() -> shows(status, R.string.net_status_connecting), 5000));
	}

	/**
	 * Compares with the resolved resource string, so the check follows the current locale's text.
	 */
	static boolean shows(TextView v, int text) {
		return v.getText().toString().equals(v.getContext().getString(text));
	}

	static NetworkInfo net(int type, NetworkInfo.State state) {
		// Any state other than CONNECTING gets DISCONNECTED as its detailed state; the info is
		// marked available in both cases.
		DetailedState d = state == NetworkInfo.State.CONNECTING ? DetailedState.CONNECTING : DetailedState.DISCONNECTED;
		return ShadowNetworkInfo.newInstance(d, type, 0, true, state);
	}
}
