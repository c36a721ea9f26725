/*
 * Helpers shared by the settings tests, all driving the app's real screens and the Robolectric
 * scheduler through Host. register boots and launches the app, then signUp fills in the number and
 * reads the code the stubserver issued for the saved account id. It enters that code and waits
 * until Luncher has a tab host and a 32-character session. Later calls rely on this order:
 * settings needs Luncher on top, and code and account need RegActivity.preferences to hold the
 * account id.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.rallanex.asip.general.general;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * For the settings tests: a new install signed in through the app's own screens (launcher Start,
 * RegActivity: number, then the code the stand-in server issued, then Luncher), the Settings tab
 * opened through its radio button, and a few user actions on it.
 */
class SignedIn {

	static Luncher register(String phone) throws Exception {
		Host.boot();
		// Launches with 2000 ms of scheduler time, then returns the top activity, which signUp has
		// already waited to be Luncher.
		Host.launch(null, 2000);
		signUp(phone);
		return (Luncher) Host.top();
	}

	/** The registration screen the launcher reached, once its country look-up is done: number, "done", the code the server issued, "enter", on to Luncher logged in. Gives the account id. */
	static String signUp(String phone) throws Exception {
		// A null progress dialog is read as the country look-up having finished.
		assertTrue("registration screen", Host.until(() -> Host.find(RegActivity.class) != null && RegActivity.register_progressDialog == null, 60000));
		final RegActivity r = Host.find(RegActivity.class);
		((EditText) r.findViewById(R.id.phone_or_email_text)).setText(phone);
		r.findViewById(R.id.register_done).performClick();
		// Waits for both the code field and the server's record, since the code is read from that
		// record.
		assertTrue("code entry", Host.until(() -> r.findViewById(R.id.accesscode_input) != null && code() != null, 60000));
		((EditText) r.findViewById(R.id.accesscode_input)).setText(code());
		r.findViewById(R.id.enter_button).performClick();
		assertTrue("logged in", Host.until(() -> Host.top() instanceof Luncher && Luncher.tabHost != null
				&& general.session != null && general.session.length() == 32, 60000));
		return RegActivity.preferences.getString("accountid", "");
	}

	static String code() {
		// null while the server has no account for the saved id, which the polling in signUp
		// treats as not ready yet.
		stubserver.Accounts.Account a = account();
		return a == null ? null : a.code;
	}

	/** The stand-in server's record of the signed-in account. */
	static stubserver.Accounts.Account account() {
		return stubserver.Accounts.get(RegActivity.preferences.getString("accountid", ""));
	}

	/** Opens the Settings tab as the user does and returns its page. */
	static Settings settings() throws Exception {
		Host.top().findViewById(R.id.rb_settings).performClick();
		// The tab's activity appears later; the extra 300 ms lets it finish building its views.
		assertTrue(Host.until(() -> Host.tab("Settings") != null, 5000));
		Host.run(300);
		return (Settings) Host.tab("Settings");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Every click is followed by 300 ms, so handlers posted by the click run before the caller
		// asserts.
		Host.run(300);
	}

	/** The back button in Luncher's title bar. */
	static void titleBack() {
		// The button is in Luncher's window title, not in the Settings page, so it is found on
		// Luncher's window.
		Host.find(Luncher.class).getWindow().findViewById(R.id.button_back_setting).performClick();
		Host.run(300);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A tap as the app's touch listeners read it: down and up inside the view. */
	static void tap(View v) {
		// Both events land at (1,1), with the up 50 ms after the down, so the touch is a press
		// released inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.run(300);
	}

	/** The call library's callback for a call coming in (what libasip calls on an INVITE). */
	static void incomingCall(String name, String phone, int callNo) throws Exception {
		// onIncomingCall is not accessible from here, so it is reached by reflection and invoked
		// with a null target as a static method; the last argument is always 0.
		Method m = general.class.getDeclaredMethod("onIncomingCall", String.class, String.class, int.class, int.class);
		m.setAccessible(true);
		m.invoke(null, name, phone, callNo, 0);
		assertTrue(Host.until(() -> Host.top() instanceof IncomingCallActivity, 5000));
	}
}
