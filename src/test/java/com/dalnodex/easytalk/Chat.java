package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the message tests: the app registered and logged in through its own screens
 * (Start, RegActivity with the number and the verification code the web server issued, Luncher),
 * the Messages tab and its views, and what the device adds (the ring's media info, Wi-Fi).
 */
public class Chat {

	/** Boots the host, registers this number through RegActivity and waits for the login. */
	public static Luncher register(String phone) throws Exception {
		Host.boot();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
				+ "/" + R.raw.msg_incoming_ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.launch(null, 1000);
		assertTrue("registration screen", Host.until(() -> Host.top() instanceof RegActivity
				&& text(Host.top().findViewById(R.id.country_code_text)).contains("+"), 30000));
		RegActivity reg = (RegActivity) Host.top();
		((EditText) reg.findViewById(R.id.phone_or_email_text)).setText(phone);
		reg.findViewById(R.id.register_done).performClick();
		assertTrue("code entry", Host.until(() -> RegActivity.codeInput != null && RegActivity.codeInput.isShown(), 20000));
		String code = stubserver.Accounts.get(myId()).code;
		((EditText) RegActivity.codeInput.findViewById(R.id.accesscode_input)).setText(code);
		RegActivity.codeInput.findViewById(R.id.enter_button).performClick();
		assertTrue("logged in", Host.until(() -> Host.top() instanceof Luncher && general.session != null
				&& general.session.length() == 32, 20000));
		Host.run(1000);
		return (Luncher) Host.top();
	}

	public static String myId() {
		return RegActivity.preferences.getString("accountid", "");
	}

	public static Messages messagesTab() {
		click(Host.find(Luncher.class).findViewById(R.id.rb_messages));
		return (Messages) Messages.messagesActivity;
	}

	/** The conversation list (or the trash or search list) shown on the Messages tab. */
	public static ListView list() {
		Host.run(100);
		return (ListView) Messages.messagesActivity.findViewById(R.id.message_list);
	}

	/** The open conversation's records. */
	public static ListView detail() {
		Host.run(100);
		return (ListView) Messages.messagesActivity.findViewById(R.id.detailmessage);
	}

	public static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	public static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	public static View input() {
		return Messages.messagesActivity.findViewById(R.id.InputText);
	}

	/** Types into the open conversation and taps Send. */
	public static void send(String s) {
		((EditText) input()).append(s);
		click(Messages.messagesActivity.findViewById(R.id.SendButton));
	}

	/** Taps a title-bar button of the Messages tab. */
	public static void title(int id) {
		click(Host.find(Luncher.class).getWindow().findViewById(id));
	}

	/** The content of the pop-up menu shown last. */
	public static View popup() {
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static void click(View v) {
		assertTrue("view to tap", v != null);
		v.performClick();
		Host.run(200);
	}

	/** The app's unread count, as the Messages button's badge draws it. */
	public static int unread() {
		return (Integer) org.robolectric.util.ReflectionHelpers.callInstanceMethod(Host.find(Luncher.class), "GetNewTotalSMS",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, (Integer) org.robolectric.util.ReflectionHelpers.getStaticField(Luncher.class, "curtalkid")));
	}

	/** Rows of the app's database, as strings. */
	public static List<String[]> query(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			String[] r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getString(i);
			rows.add(r);
		}
		c.close();
		db.close();
		return rows;
	}

	/** A Wi-Fi network going down or up while the active network stays (a handover). */
	public static void wifi(boolean up) {
		NetworkInfo.DetailedState st = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo ni = ShadowNetworkInfo.newInstance(st, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		Host.run(300);
	}
}
