/*
 * Tests start-up and registration screens one at a time with Robolectric, calling response
 * handlers and packet code directly instead of going through the service. Each test builds its own
 * activity, and settle pumps the main looper until a condition holds. tearDown clears
 * StartService.context and cancels general's start-packet resend timer, so static state set by one
 * test does not reach the next. The stub web server answers the country lookups that registration
 * waits on.
 */
package com.dalnodex.easytalk;

import static com.dalnodex.easytalk.RegisterTest.dialogText;
import static com.dalnodex.easytalk.RegisterTest.prefs;
import static com.dalnodex.easytalk.RegisterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnodex.easytalk.packets.AddAccount;
import com.dalnodex.easytalk.packets.AddAccountResponse;
import com.dalnodex.easytalk.packets.StartPacketResponse;
import com.rallanex.asip.general.general;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Callable;

/** The rules and error paths start-up and registration rest on, screen by screen, without the service. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		StartService.context = null;
		// Cancelled and nulled so no resend from this test fires during a later one.
		if (general.reSendStartPKtTimer != null) {
			general.reSendStartPKtTimer.cancel();
			general.reSendStartPKtTimer = null;
		}
	}

	@Test
	public void offlineStartAsksToCheckTheNetworkFirst() throws Exception {
		// With no active network, Start must warn before going on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		settle(() -> dialogText() != null);
		assertEquals(text(R.string.check_current_network), dialogText());
		// Even offline, Start starts StartService but no activity until the dialog is answered.
		assertEquals(StartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The neutral button closes Start and opens Luncher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle(() -> start.isFinishing());
		assertEquals(Luncher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chineseLocaleGetsTheChineseSplash() {
		// The default locale is process-wide, so it is restored in finally for the other tests.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			Start start = Robolectric.buildActivity(Start.class).create().get();
			ImageView splash = (ImageView) start.findViewById(R.id.start_bg);
			// Each getDrawable call returns a new object, so the backgrounds are compared by
			// constant state.
			assertEquals(start.getResources().getDrawable(R.drawable.start_zh).getConstantState(), splash.getBackground().getConstantState());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void badInputGetsItsDialogAndNoRequest() throws Exception {
		RegActivity reg = registration();
		// Empty input gives Attention_1, a spaced number Attention_2, letters or an incomplete
		// e-mail Attention_3.
		String[][] cases = { { "", "Attention_1" }, { "7700 900", "Attention_2" }, { "77x0", "Attention_3" }, { "ann@", "Attention_3" } };
		for (String[] c : cases) {
			((EditText) reg.findViewById(R.id.phone_or_email_text)).setText(c[0]);
			reg.findViewById(R.id.register_done).performClick();
			// The expected string is found by reflection on R.string; the failing input is the
			// assertion message.
			assertEquals(c[0], text(R.string.class.getField(c[1]).getInt(null)), dialogText());
		}
		// Nothing was stored and no progress dialog was made, so no request went out.
		assertEquals("", prefs().getString("phone_email", ""));
		assertNull(RegActivity.register_progressDialog);
	}

	@Test
	public void registrationStoresWhatTheUpgradeResendSends() throws Exception {
		RegActivity reg = registration();
		// The stub web server reports GB by default, as countryFromTheIpAddress restores it.
		assertEquals("(+44)United Kingdom", ((TextView) reg.findViewById(R.id.country_code_text)).getText().toString());
		((EditText) reg.findViewById(R.id.phone_or_email_text)).setText("7700900123");
		reg.findViewById(R.id.register_done).performClick();
		// The full number and ring file are kept in the preferences before any reply arrives.
		assertEquals("447700900123", prefs().getString("phonenum", ""));
		assertEquals("test.wav", prefs().getString("ringfile", ""));
		// The local account row, found by the stored localid (default 1), holds the same values.
		Cursor c = new DatabaseManager(app).queryAccountItemFromId(prefs().getInt("localid", 1));
		assertEquals("447700900123", c.getString(c.getColumnIndex("acc_phonenum")));
		assertEquals("test.wav", c.getString(c.getColumnIndex("acc_ringfile")));
		c.close();
		assertEquals(text(R.string.Attention_4), dialogText()); // no connection to send it on
	}

	@Test
	public void eachVerdictOfTheServerIsHandled() throws Exception {
		RegActivity reg = registration();
		// Each error code of the verdict is paired with the dialog string it must produce.
		int[][] errors = { { -2, R.string.Notification_15 }, { -1, R.string.Notification_14 }, { -3, R.string.Notification_16 } };
		for (int[] e : errors) {
			// Called directly with account id "" as the server's reply; each alert is dismissed
			// before the next.
			AddAccountResponse.onAddAccountResponse(1, "", e[0]);
			settle(() -> dialogText() != null);
			assertEquals(text(e[1]), dialogText());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// None of the errors closes the screen.
		assertFalse(reg.isFinishing());

		// accepted at once: the account id is kept for the login and the main tabs open
		StartService.context = app;
		// The success case runs with StartService.context set; tearDown clears it again.
		AddAccountResponse.onAddAccountResponse(1, "100777", RegActivity.ADD_SUCCESS);
		settle(() -> reg.isFinishing());
		assertEquals("100777", prefs().getString("accountid", ""));
		// LOG_FLAG "1" is stored together with the account id.
		assertEquals("1", prefs().getString("LOG_FLAG", ""));
		assertEquals(Luncher.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void repliesAfterRegistrationClosedGoToTheService() throws Exception {
		ActivityController<RegActivity> c = Robolectric.buildActivity(RegActivity.class).setup();
		settle(() -> RegActivity.register_progressDialog == null);
		// Destroying the activity clears its static handler, so later replies cannot reach it.
		c.pause().stop().destroy();
		assertNull(RegActivity.mhandler);

		// the upgrade resend's answer stops the resend
		StartService.context = app;
		prefs().edit().putBoolean("upgrade2_0To2_1", true).commit();
		StartPacketResponse.OnEasyTalkStartResponse(1, "0123456789abcdef0123456789abcdef"); // a login meanwhile
		// A fresh timer stands for the resend that the answer must stop.
		general.reSendAddAccTimer = new Timer();
		AddAccountResponse.onAddAccountResponse(1, "100777", RegActivity.ADD_OK_UPGRADE);
		// The upgrade flag is cleared; the default true makes a missing key fail.
		assertFalse(prefs().getBoolean("upgrade2_0To2_1", true));
		try {
			// java.util.Timer throws IllegalStateException on schedule once cancelled, so reaching
			// the throw means the handler left it running.
			general.reSendAddAccTimer.schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 1);
			throw new AssertionError("resend timer still running");
		} catch (IllegalStateException cancelled) {
		}
		// Cleared so the static timer does not carry into other tests.
		general.reSendAddAccTimer = null;
	}

	@Test
	public void longChineseNamesAreCutToTheirFields() throws Exception {
		// Sixteen characters, each 3 bytes in UTF-8, so 48 bytes, longer than either field below.
		String name = "张三李四王五赵六钱七孙八周九吴十";
		AddAccount p = new AddAccount((short) 1, (short) 0, 1, "", "0", name, "test.wav", "447700900123", name, name, "",
				"udid", "token", "pw", 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.sendPacket(new DataOutputStream(out));
		byte[] b = out.toByteArray();
		// The written stream is 12 bytes shorter than AddAccount.size.
		assertEquals(AddAccount.size - 12, b.length);
		// The field at offset 42 keeps five whole characters, 15 bytes, followed by a zero byte.
		assertEquals("张三李四王", new String(b, 42, 15, "UTF-8"));
		assertEquals(0, b[42 + 15]);
		// The ring file name is written at offset 59.
		assertEquals("test.wav", new String(b, 59, 8, "UTF-8"));
		// The fields at 133 and 166 each keep ten characters, 30 bytes; the one at 166 is followed
		// by a zero byte at 196.
		assertEquals("张三李四王五赵六钱七", new String(b, 133, 30, "UTF-8"));
		assertEquals("张三李四王五赵六钱七", new String(b, 166, 30, "UTF-8"));
		assertEquals(0, b[166 + 30]);
	}

	@Test
	public void countryFromTheIpAddress() throws Exception {
		stubserver.WebServer.start();
		// Fills the country table that the lookup maps codes against.
		new DatabaseManager(app).insertCountryItems(null);
		// An unknown code such as ZZ, or an ERROR reply, must give the empty string.
		String[][] cases = { { "KR", "(+82)South Korea" }, { "VN", "(+84)Vietnam" }, { "DO", "(+1809)Dominican Republic" },
				{ "GN", "(+224)Guinea" }, { "PG", "(+675)Papua New Guinea" }, { "US", "(+1)United States" }, { "ZZ", "" }, { "ERROR", "" } };
		try {
			for (String[] c : cases) {
				stubserver.WebServer.country = c[0];
				// The country code is the assertion message, so a failure names its case.
				assertEquals(c[0], c[1], HttpRequest.getCountryCode(app, Consts.Https.IP_TO_COUNTRY_URL));
			}
		} finally {
			// Restored in finally, since registration() relies on the GB default.
			stubserver.WebServer.country = "GB";
		}
	}

	/** RegActivity as Luncher opens it on a new install, once the country is detected. */
	RegActivity registration() throws Exception {
		// The country lookup that RegActivity runs on creation needs the stub web server.
		stubserver.WebServer.start();
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		settle(() -> RegActivity.register_progressDialog == null);
		return reg;
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	static void settle(Callable<Boolean> cond) throws Exception {
		// Sleeps 20 ms and idles the main looper per round; on timeout it returns quietly, and the
		// caller's assertion reports the failure.
		long end = System.currentTimeMillis() + 5000;
		while (!cond.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
