/*
 * Exercises the account reset from the Settings page. After signing in, it stores one message and
 * one message detail for remote 100777, then checks that Cancel leaves LOG_FLAG at 1. Confirming
 * the reset must bring back the registration screen and clear the registration and SIP
 * preferences. Luncher.accountIsValid must be false, the stored rows gone, and the server lookup
 * for the old account id logged. kept reads the database and logged scans Robolectric's ShadowLog.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job: resetting the account. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

	@Test
	public void resetClearsTheAccountAndReturnsToRegistration() throws Exception {
		SignedIn.register("5550100010");
		Settings s = SignedIn.settings();
		SharedPreferences reg = s.getSharedPreferences(RegActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Read before the reset, because the reset rewrites accountid to -1 and the logged request
		// must name the old id.
		String id = reg.getString("accountid", "");
		DatabaseManager db = new DatabaseManager(s);
		// a conversation kept on the phone
		ContentValues m = new ContentValues();
		m.put("remoteid", "100777");
		m.put("localname", "me");
		m.put("message", "hello");
		m.put("timestamp", 1000);
		db.insertNewMessage(m);
		// localname is dropped only after the first insert, so the detail row comes from the same
		// values without it.
		m.remove("localname");
		db.insertMessageDetail(m);
		assertTrue(kept(db));

		// Cancel keeps everything
		SignedIn.click(s, R.id.setting_reset);
		AlertDialog d = SignedIn.dialog();
		assertEquals(s.getString(R.string.reset_account_info), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets any work queued by Cancel run before checking that LOG_FLAG is still 1.
		Host.run(300);
		assertEquals("1", reg.getString("LOG_FLAG", ""));

		SignedIn.click(s, R.id.setting_reset);
		SignedIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> Host.top() instanceof RegActivity, 10000));
		RegActivity r = (RegActivity) Host.top();
		assertEquals(android.view.View.VISIBLE, r.findViewById(R.id.register_done).getVisibility());
		assertEquals("-1", reg.getString("LOG_FLAG", ""));
		assertEquals("-1", reg.getString("accountid", ""));
		assertEquals("", reg.getString("phone_email", "x"));
		assertEquals(0, reg.getInt("REG_TIME", -1));
		SharedPreferences sip = s.getSharedPreferences("SIP_PREFERENCE_NAME", Context.MODE_PRIVATE);
		assertEquals(-1, sip.getInt("regid", 0));
		assertEquals("", sip.getString("username", "x"));
		assertFalse(Luncher.accountIsValid);
		// the server was asked about the account, and the messages went
		assertTrue(Host.until(() -> !kept(db), 5000));
		assertTrue(logged("ts_find_account.php?num=" + id));
		db.close();
	}

	/**
	 * A null cursor counts as no rows. The method closes whatever came back and returns true if
	 * either the message query or the detail query gave a cursor.
	 */
	static boolean kept(DatabaseManager db) {
		Cursor c = db.getMessage(null, "100777");
		Cursor d = db.getMessageDetail(null, "100777");
		for (Cursor x : new Cursor[] { c, d }) if (x != null) x.close();
		return c != null || d != null;
	}

	/**
	 * Scans every line Robolectric captured from android.util.Log and returns true on the first
	 * line containing text.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem i : ShadowLog.getLogs()) if (i.msg.contains(text)) return true;
		return false;
	}
}
