/*
 * Drives the map screen from an open conversation with a peer. With a network fix of 51.5, -0.125
 * the map centres there, and the satellite and traffic buttons change the MapView's modes. Sending
 * delivers a type-4 message giving the position in millionths of a degree. A received location row
 * opens the map in view mode, centred on the peer's point. With no fix, sending only shows a
 * waiting toast, and finishing the screen removes its location listeners.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: sending my location from the map screen, and viewing a received one there. */
@RunWith(RobolectricTestRunner.class)
public class MsgLocationTest {

	/** The device's last network fix (host's part), or none. */
	static void fix(Double lat, Double lon) {
		// A null latitude clears the last known location. The longitude is only read when a
		// latitude is given.
		Location l = null;
		if (lat != null) {
			l = new Location(LocationManager.NETWORK_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
		}
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	static int center(Activity map, String field) {
		// Reads the map view's private "center" object and then one of its int fields, such as
		// latitudeE6, by reflection.
		Object at = ReflectionHelpers.getField(map.findViewById(R.id.map), "center");
		return (Integer) ReflectionHelpers.getField(at, field);
	}

	static Activity openMap() {
		// The attachment bar is opened first only when it is not already visible, so the helper
		// works from either state.
		if (Messages.messagesActivity.findViewById(R.id.msgAddBar).getVisibility() != View.VISIBLE)
			Chat.click(Messages.messagesActivity.findViewById(R.id.Image_Add));
		Chat.click(Messages.messagesActivity.findViewById(R.id.msgLocation));
		assertTrue(Host.top() instanceof GoogleMapView);
		return Host.top();
	}

	@Test
	public void sendsAndViewsLocations() throws Exception {
		Chat.register("7700900109");
		String me = Chat.myId();
		Peer ann = Chat.openedBy("447700900224", "where are you?");

		fix(51.5, -0.125);
		Activity map = openMap();
		assertSame(map, GoogleMapView.googleMapView);
		// 51.5 degrees times one million is 51500000.
		assertEquals(51500000, center(map, "latitudeE6"));
		MapView view = (MapView) map.findViewById(R.id.map);
		Chat.click(map.findViewById(R.id.sat));
		Chat.click(map.findViewById(R.id.traffic));
		// After the two clicks, satellite is on and traffic is off.
		assertTrue(view.isSatellite());
		assertFalse(view.isTraffic());
		Chat.click(map.findViewById(R.id.location_send));
		byte[] got = ann.expect(11);
		assertEquals(4, Peer.type(got));
		// Both values are millionths of a degree: -0.125 becomes -125000.
		assertEquals("latitude=51500000&longitude=-125000", Peer.text(got));

		// Ann's location, viewed on the map with this device's fix gone
		fix(null, null);
		// The peer sends the same format with sequence 2 and type 4.
		ann.sendMessage(me, "latitude=48858000&longitude=2294000", 2, (short) 4);
		// Three rows: the peer's first message, the location sent and the one received.
		assertTrue(Host.until(() -> Chat.detail().getCount() == 3, 5000));
		View row = Chat.record(2);
		assertEquals(map.getString(R.string.msg_map_view), Chat.text(row, R.id.msgd_send_cancel));
		Chat.click(row.findViewById(R.id.msgd_voice_pic));
		map = Host.top();
		assertTrue(map instanceof GoogleMapView);
		// 48.858 and 2.294 degrees give 48858000 and 2294000.
		assertEquals(48858000, center(map, "latitudeE6"));
		assertEquals(2294000, center(map, "longitudeE6"));
		assertEquals(View.VISIBLE, map.findViewById(R.id.message_map_title).getVisibility());
		// In view mode the title bar shows and the send controls are hidden.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.msg_map_button).getVisibility());
		Chat.click(map.findViewById(R.id.message_map_back));

		// without a fix of its own the app sends nothing, not Ann's place
		map = openMap();
		Chat.click(map.findViewById(R.id.location_send));
		assertEquals("please waiting ...", ShadowToast.getTextOfLatestToast());
		// The screen stays open after the toast.
		assertSame(map, Host.top());
		// closed by the app (as a call does), the screen stops its location updates
		map.finish();
		Host.run(100);
		// No listener may stay registered once the screen is finished.
		assertTrue(shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		ann.close();
	}
}
