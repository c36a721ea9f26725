/*
 * Provides the message tests' fixtures: a registered, logged-in app and handles on the Messages
 * tab's list, conversation and input views. It also gives raw reads of the app's database and the
 * device pieces the app needs from outside: a playable ring sound, external storage files, a
 * media-store content provider and Wi-Fi broadcasts. Most view helpers run the looper before or
 * after acting, so what they read reflects the app's posted work. MediaFiles keeps a static map
 * from content URI to file path that gallery(), listed() and the provider's call() all add to.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the message tests: the app registered and logged in through its own screens
 * (Start, RegActivity with the number and the verification code the web server issued, Luncher),
 * the Messages tab and its views, and what the device adds (the ring's media info, Wi-Fi).
 */
public class Chat {

	/** Boots the host, registers this number through RegActivity and waits for the login. */
	public static Luncher register(String phone) throws Exception {
		Host.boot();
		// Clearing the flag makes the next listed() register the provider again for this test's
		// application.
		MediaFiles.installed = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shadow media player needs media info for the ring resource before it can play it:
		// 1000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
				+ "/" + R.raw.msg_incoming_ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.launch(null, 1000);
		SignedIn.signUp(phone);
		Host.run(1000);
		// Returns whatever activity is on top after sign-up; the cast fails unless it is Luncher.
		return (Luncher) Host.top();
	}

	public static String myId() {
		// Returns an empty string when no account id is stored yet.
		return RegActivity.preferences.getString("accountid", "");
	}

	/** Ann, a registered user, writes first; her conversation opened from the Messages tab. */
	public static Peer openedBy(String annPhone, String text) throws Exception {
		Peer ann = new Peer(annPhone).register("Ann");
		ann.sendText(myId(), text, 1);
		// Waits for the badge count to be exactly 1, so the conversation row exists before the tab
		// is opened.
		assertTrue(Host.until(() -> unread() == 1, 10000));
		messagesTab();
		click(list().getChildAt(0));
		return ann;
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

	/** The open conversation's record at this position, scrolled into view. */
	public static View record(int pos) {
		ListView d = detail();
		// Only rows in the visible range exist as child views, so an off-screen position is
		// selected first and the list is read again after layout.
		if (pos < d.getFirstVisiblePosition() || pos > d.getLastVisiblePosition()) {
			d.setSelection(pos);
			d = detail();
		}
		// The child index is relative to the first visible row; for example, position 12 with row
		// 9 first visible is child 3.
		return d.getChildAt(pos - d.getFirstVisiblePosition());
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

	/** In the open conversation: the add bar's media button (msgPicture, msgVideo), then the item of its menu. */
	public static void media(int button, int item) {
		// Image_Add is tapped only when the add bar is not visible, so a bar already open is left
		// as it is.
		if (Messages.messagesActivity.findViewById(R.id.msgAddBar).getVisibility() != View.VISIBLE)
			click(Messages.messagesActivity.findViewById(R.id.Image_Add));
		click(Messages.messagesActivity.findViewById(button));
		// The item is looked up in the latest popup's content view, which the media button has
		// just opened.
		click(popup().findViewById(item));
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
		// A missing view fails with a message instead of a NullPointerException.
		assertTrue("view to tap", v != null);
		v.performClick();
		Host.run(200);
	}

	/** The app's unread count, as the Messages button's badge draws it. */
	public static int unread() {
		// Calls Luncher's private GetNewTotalSMS with the current value of its static curtalkid,
		// the same count the badge is drawn from.
		return (Integer) org.robolectric.util.ReflectionHelpers.callInstanceMethod(Host.find(Luncher.class), "GetNewTotalSMS",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, (Integer) org.robolectric.util.ReflectionHelpers.getStaticField(Luncher.class, "curtalkid")));
	}

	/** Rows of the app's database, as strings. */
	public static List<String[]> query(String sql, String... args) {
		// Opens its own read-only connection to the app's database file, separate from the app's
		// code, and closes it before returning.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		List<String[]> rows = new ArrayList<String[]>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			// Every column is read as a string, whatever its stored type.
			String[] r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getString(i);
			rows.add(r);
		}
		c.close();
		db.close();
		return rows;
	}

	/** The device's storage: the app's EasyTalk folder on it. */
	public static File easyTalk(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "EasyTalk"), name);
	}

	/** A small JPEG picture, as a camera or the gallery holds. */
	public static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static void write(File f, byte[] data) throws IOException {
		// Creates any missing folders first; FileOutputStream replaces an existing file's
		// contents.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/**
	 * A file saved in the device's DCIM folder and listed in its media store ("images" or
	 * "video"); returns the content URI a gallery hands back for it.
	 */
	public static Uri gallery(String kind, String name, byte[] data) throws IOException {
		File f = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), name);
		write(f, data);
		return listed(kind, f);
	}

	/** A file on the device's storage as its media store lists it. */
	public static Uri listed(String kind, File f) {
		// The provider is registered under the media authority only once until register() clears
		// the flag.
		if (!MediaFiles.installed) {
			Robolectric.setupContentProvider(MediaFiles.class, "media");
			MediaFiles.installed = true;
		}
		Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + (MediaFiles.paths.size() + 1));
		MediaFiles.paths.put(uri.toString(), f.getPath());
		return uri;
	}

	/** The device's media store (host's part): the file path (_data) behind each content URI. */
	public static class MediaFiles extends ContentProvider {
		static final Map<String, String> paths = new HashMap<String, String>();
		static boolean installed;

		static String path(Uri uri) {
			return paths.get(uri.toString());
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the _data column is offered, whatever projection is asked for, and an unknown
			// URI yields an empty cursor.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (paths.containsKey(uri.toString()))
				c.addRow(new Object[] { paths.get(uri.toString()) });
			return c;
		}

		/** The media scan (of the file path arg) the platform asks for a camera's file:// output: its content URI. */
		public Bundle call(String method, String arg, Bundle extras) {
			// Uses the same map size as listed(), so numbers don't collide between the two, but
			// this path always files its entries under images.
			Uri uri = Uri.parse("content://media/external/images/media/" + (paths.size() + 1));
			paths.put(uri.toString(), arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/**
		 * The remaining provider operations do nothing and return null or 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A Wi-Fi network going down or up while the active network stays (a handover). */
	public static void wifi(boolean up) {
		NetworkInfo.DetailedState st = up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// isAvailable is true in both states and the active network is left alone, so the
		// broadcast reads as a Wi-Fi handover rather than a loss of all connectivity.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(st, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		// 300 ms lets the app's receiver act on the broadcast.
		Host.run(300);
	}
}
