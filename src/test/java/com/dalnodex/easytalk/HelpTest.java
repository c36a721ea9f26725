/*
 * Opens each help link from Settings and checks the popup that shows it: the URL loaded into its
 * WebView, its title, and that its window has a token. open() takes the latest popup recorded by
 * the application shadow, so each check depends on the click having created a new popup. The
 * popups are closed alternately by the close control and by MENU. The last case puts the Settings
 * tab through a stop and restart while a page is open.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the help pages in the full-screen web popup, closed by its close control or MENU. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void helpLinksOpenTheirPagesInThePopup() throws Exception {
		SignedIn.register("5550100007");
		Settings s = SignedIn.settings();
		SignedIn.click(s, R.id.setting_help);

		PopupWindow w = open(s, R.id.help_faq, "http://www.app.example/Faq.html", "EasyTalk FAQ");
		w.getContentView().findViewById(R.id.quit_web).performClick();
		assertFalse(w.isShowing());

		w = open(s, R.id.help_facebook, "http://www.facebook.com/exampleapp", "EasyTalk|Facebook");
		s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(w.isShowing());

		// Opened and at once closed by its control, so the like page that follows is the only
		// popup showing.
		open(s, R.id.help_twitter, "http://www.twitter.com/examplemobile", "EasyTalk|Twitter").getContentView()
				.findViewById(R.id.quit_web).performClick();
		w = open(s, R.id.help_like, "http://www.app.example/like.html", "Like EasyTalk");
		s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(w.isShowing());
		// MENU again, with no help link chosen, opens nothing
		s.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// No new popup was created, so the latest is still the closed like page; not showing means
		// MENU opened nothing.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// a page open while the screen stops and comes back: BACK then leaves the help page
		open(s, R.id.help_faq, "http://www.app.example/Faq.html", "EasyTalk FAQ");
		// Settings is a tab page, so its lifecycle is driven through its own controller in
		// Host.tabs rather than the activity stack.
		Host.tabs.get("Settings").pause().stop().restart().start().resume();
		// True means the BACK key was consumed by the open help page.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	static PopupWindow open(Settings s, int link, String url, String title) {
		SignedIn.click(s, link);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		View v = w.getContentView();
		// shown in the launcher's window on screen
		assertNotNull(((WindowManager.LayoutParams) v.getRootView().getLayoutParams()).token);
		assertEquals(url, shadowOf((WebView) v.findViewById(R.id.help_web)).getLastLoadedUrl());
		assertEquals(title, ((TextView) v.findViewById(R.id.help_title)).getText().toString());
		return w;
	}
}
