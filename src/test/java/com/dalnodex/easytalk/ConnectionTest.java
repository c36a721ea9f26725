/*
 * Exercises one session's connection lifecycle in order: registering while the first
 * message-server port is closed, logging in again after the stub server restarts, disconnecting
 * and reconnecting via connectivity broadcasts, a redundant connected broadcast, and TCPClient's
 * keep-alive rule read through reflection. Progress is judged by general.session matching the
 * session the stub server holds for the account, so each reconnect must produce a new session.
 * network() sets the active network as well as broadcasting, so the two agree.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallanex.asip.general.TCPClient;
import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubserver.Accounts;
import stubserver.MessageServer;

/**
 * Job 8: stay connected: fail over from a closed port, log in again after the server drops the
 * connection or the network comes back, one connection through repeated network events, and the
 * keep-alive rule.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void stayConnected() throws Exception {
		MessageServer.ports = new int[] { 8080, 8090 }; // 20528, tried first, is closed
		final RegActivity reg = openRegistration();
		// The connection must come up through the remaining ports before the number is submitted.
		assertTrue(Host.until(() -> general.tcpConnected, 10000));
		submit(reg, "7700900999");
		assertTrue(Host.until(() -> reg.findViewById(R.id.accesscode_input) != null, 15000));
		enterCode(reg, issuedCode());
		final Accounts.Account a = Accounts.get(prefs().getString("accountid", ""));
		// Login is complete once the client's session equals the one the server recorded for this
		// account.
		assertTrue(Host.until(() -> a.session != null && a.session.equals(general.session), 15000));

		// the server drops the connection
		String before = general.session;
		restartMessageServer();
		// A new session that matches the server's shows the client logged in again rather than
		// keeping the dropped connection.
		assertTrue(Host.until(() -> !before.equals(general.session) && a.session.equals(general.session), 15000));

		// the network goes and comes back
		network(NetworkInfo.State.DISCONNECTED);
		Host.run(200);
		assertFalse(general.tcpConnected);
		// Losing the network also resets the SIP registration to -1.
		assertEquals(-1, sipPrefs().getInt("regid", 0));
		final String offline = general.session;
		network(NetworkInfo.State.CONNECTED);
		assertTrue(Host.until(() -> !offline.equals(general.session) && a.session.equals(general.session)
				&& sipPrefs().getInt("regid", -1) != -1, 15000));

		// another network event while connected: one reconnect, then the connection stays
		final String connected = general.session;
		network(NetworkInfo.State.CONNECTED);
		// The extra broadcast causes exactly one reconnect, seen as a new session; the 7 s wait
		// then shows the TCPClient instance is not replaced again.
		assertTrue(Host.until(() -> !connected.equals(general.session) && a.session.equals(general.session), 15000));
		final TCPClient client = StartService.tCPClient;
		Host.run(7000);
		assertSame(client, StartService.tCPClient);
		assertTrue(general.tcpConnected);

		// keep-alive: sent once nothing went out for two minutes
		assertNotNull(client.aliveTimer);
		// last_time is static, hence the null target when it is read and written.
		Field last = TCPClient.class.getDeclaredField("last_time");
		last.setAccessible(true);
		Method keepAlive = TCPClient.class.getDeclaredMethod("SendKeepAlive");
		keepAlive.setAccessible(true);
		// With the last send 60 s ago, SendKeepAlive leaves last_time alone; at 121 s, past two
		// minutes, it sends, and last_time moves to about now.
		long recent = System.currentTimeMillis() - 60000;
		last.setLong(null, recent);
		keepAlive.invoke(client);
		assertEquals(recent, last.getLong(null));
		last.setLong(null, System.currentTimeMillis() - 121000);
		keepAlive.invoke(client);
		assertTrue(System.currentTimeMillis() - last.getLong(null) < 5000);
		assertTrue(general.tcpConnected);
	}

	/** The connectivity broadcast the platform sends when the network changes. */
	static void network(NetworkInfo.State state) {
		Context app = RuntimeEnvironment.getApplication();
		boolean up = state == NetworkInfo.State.CONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, up, state);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? info : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}
}
