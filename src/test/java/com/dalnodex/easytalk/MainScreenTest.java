/*
 * Signs a user in and, with native graphics so that views really draw, checks the layout of
 * Luncher's window. The tab bar must lie inside the window, and the Calls page's keys must be
 * drawn in that same window above the bar. Each key must carry its digit as content description
 * and draw some near-white pixels. Switching to Settings must put that tab's page in the same
 * window and hide the Calls page's decor view.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What the user sees after login: one screen with the title, the shown tab's page and the tab bar; dial keys with their digits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	@Test
	public void tabBarPageAndDialKeyDigitsOnOneScreen() throws Exception {
		Luncher l = SignedIn.register("447700900031");
		Host.run(500);
		View screen = l.getWindow().getDecorView();
		View bar = l.findViewById(R.id.main_radio);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// at[1] is the bar's top in window coordinates, so its bottom must not pass the window's
		// height.
		assertTrue(bar.getHeight() > 0 && at[1] + bar.getHeight() <= screen.getHeight());

		// the Calls page is drawn in Luncher's tab content, above the bar
		DialPadActivity d = (DialPadActivity) DialPadActivity.dialActivity;
		View five = d.findViewById(R.id.dial_num_5);
		// A shared root view shows that the dial page is hosted inside Luncher's window, not a
		// window of its own.
		assertSame(screen, five.getRootView());
		five.getLocationInWindow(at);
		// The key's bottom must sit above the bar's top, which is the window height minus the bar
		// height.
		assertTrue(five.getHeight() > 0 && at[1] + five.getHeight() <= screen.getHeight() - bar.getHeight());

		// each key shows its digit, light over its art
		for (char c : "0123456789*#".toCharArray()) {
			// CallSteps.key maps a character to the key's view id on the dial page.
			View key = d.findViewById(CallSteps.key(d, c));
			assertEquals(String.valueOf(c), key.getContentDescription());
			// The digit is the failure message, so a failing key names itself.
			assertTrue(String.valueOf(c), whitePixels(key) > 0);
		}

		// another tab's page takes the place of the Calls page
		SignedIn.settings();
		View settings = Host.tab("Settings").getWindow().getDecorView();
		assertSame(screen, settings.getRootView());
		assertEquals(View.VISIBLE, settings.getVisibility());
		assertEquals(View.GONE, d.getWindow().getDecorView().getVisibility());
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of its own size and counts pixels whose red, green
	 * and blue all exceed 0xE0 (224 of 255). The view must already be laid out, since a zero width
	 * or height makes createBitmap throw.
	 */
	static int whitePixels(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				if (Color.red(p) > 0xE0 && Color.green(p) > 0xE0 && Color.blue(p) > 0xE0) n++;
			}
		return n;
	}
}
