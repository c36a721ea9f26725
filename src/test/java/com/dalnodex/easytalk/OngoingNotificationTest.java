package com.dalnodex.easytalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {

	@Test
	public void ongoingNotificationBringsTheAppBack() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
		Host.boot();
		Host.launch(null, 100);
		SignedIn.signUp("5554567");
		Luncher home = Host.find(Luncher.class);
		assertNull(shadowOf(nm).getNotification(331079241));
		Host.pause(home); // the user leaves the app
		Notification n = shadowOf(nm).getNotification(331079241);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		Host.launch(shadowOf(n.contentIntent).getSavedIntent(), 300);
		assertSame(home, Host.top());
		assertNull(shadowOf(nm).getNotification(331079241));
	}
}
