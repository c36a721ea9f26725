/*
 * Static helpers shared by the contacts tests. boot prepares the platform, the stub server's
 * country, a stub SMS service and a fresh address book. register drives RegActivity until the dial
 * pad exists, and imported polls the friends table until the import has finished. contacts, tap
 * and click move through the main screen, running the looper after every click. shown, open, texts
 * and collect read what lists display, and friends dumps the table as space-separated rows that
 * the tests compare exactly.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.ServiceManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;

/** Setup shared by the contacts jobs: the address book, and a user registered through RegActivity. */
public class ContactsApp {

	/**
	 * Set by boot to the book it installed, and replaced on each boot.
	 */
	public static AddressBook book;

	/** The platform with its address book. */
	public static AddressBook boot() throws Exception {
		Host.boot();
		// Set before registration, so RegActivity's detected country is France and register can
		// wait for "+33".
		stubserver.WebServer.country = "FR";
		smsService();
		return book = AddressBook.install();
	}

	/** The phone's SMS service: one subscription, plain SMS; the sending itself is ShadowSmsManager's. */
	static void smsService() {
		// Receives the Object methods (equals, hashCode, toString), so the proxy behaves as an
		// ordinary object.
		final Object self = new Object();
		// Object methods go to self, and asBinder returns the binder registered under "isms". One
		// subscription, 1, is reported; any other method answers false, 0 or null by its return
		// type.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, m, args) -> m.getDeclaringClass() == Object.class ? m.invoke(self, args)
						: "asBinder".equals(m.getName()) ? ServiceManager.getService("isms")
						: "getPreferredSmsSubscription".equals(m.getName()) ? (Object) 1
						: m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null));
	}

	/** Opens the app (in France) and registers the number as a user would: number, register, the code sent, enter. */
	public static void register(String number) throws Exception {
		// Launches the app with no intent and runs it for 1000 ms before waiting for RegActivity.
		Host.launch(null, 1000);
		// Waits up to 60 s until RegActivity shows a country label containing "+33", so the number
		// is entered with France's code.
		assertTrue(Host.until(() -> {
			RegActivity r = Host.find(RegActivity.class);
			return r != null && r.findViewById(R.id.country_code_text) != null
					&& ((TextView) r.findViewById(R.id.country_code_text)).getText().toString().contains("+33");
		}, 60000));
		SignedIn.signUp(number);
		// DialPadActivity.dialActivity being set marks the end of sign-up and login.
		assertTrue(Host.until(() -> DialPadActivity.dialActivity != null, 60000));
	}

	/** Waits until the import has stored n rows, users of them marked. */
	public static void imported(int n, int users) throws Exception {
		assertTrue(Host.until(() -> {
			List<String> f = friends();
			int u = 0;
			// The user flag is the fourth field from the end, because names hold spaces. For
			// example, "1 Ann Lee 0612345601 1 100 0 0" splits into 8 parts, and index 4 is "1". A
			// null id still prints as the single token "null".
			for (String r : f) if (r.split(" ")[r.split(" ").length - 4].equals("1")) u++;
			return f.size() == n && u == users;
		}, 60000));
	}

	/** The Contacts tab, opened from the bottom bar. */
	public static Contacts contacts() {
		tap(R.id.rb_contacts);
		// Gives the tab activity 500 ms to start and set Contacts.contactsActivity.
		Host.run(500);
		return (Contacts) Contacts.contactsActivity;
	}

	/** The rows a list shows: "[letter header]name" and "*" for the EasyTalk badge. */
	public static String shown(android.widget.ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView alpha = (TextView) row.findViewById(R.id.alpha);
			if (sb.length() > 0) sb.append(", ");
			// A letter header is written only on rows where the alpha view is visible, that is,
			// the first row of each letter.
			if (alpha.getVisibility() == View.VISIBLE) sb.append("[").append(alpha.getText()).append("]");
			sb.append(((TextView) row.findViewById(R.id.contact_name)).getText());
			if (row.findViewById(R.id.is_easytalk).getVisibility() == View.VISIBLE) sb.append("*");
		}
		return sb.toString();
	}

	/** Taps the first row of the list showing this name (and the EasyTalk badge when user is set). */
	public static void open(android.widget.ListView list, String name, boolean user) {
		// Only the rows currently laid out are searched, so the contact must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.contact_name)).getText().toString().equals(name)
					&& (row.findViewById(R.id.is_easytalk).getVisibility() == View.VISIBLE) == user) {
				click(row);
				return;
			}
		}
		// The failure lists the rows that were shown, to make a wrong name or badge easy to see.
		throw new AssertionError(name + " not in " + shown(list));
	}

	public static Luncher luncher() {
		return Host.find(Luncher.class);
	}

	/** Clicks a view of the main screen (bottom bar, title) by id. */
	public static void tap(int id) {
		click(luncher().findViewById(id));
	}

	public static void click(View v) {
		v.performClick();
		// Runs the looper for 300 ms after every click, so handlers and started activities settle
		// before the next step.
		Host.run(300);
	}

	/** The friends table as "userid name number-or-address user easytalkid favourite index" rows. */
	public static List<String> friends() {
		FriendsDB db = new FriendsDB(RuntimeEnvironment.getApplication());
		// Reads every column of every row, in _id order, which is insertion order.
		Cursor c = db.query(null, null, null, "_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("userid")) + " " + c.getString(c.getColumnIndex("accountname")) + " "
					+ c.getString(c.getColumnIndex("emailorphone")) + " " + c.getInt(c.getColumnIndex("iseasytalkuser")) + " "
					+ c.getString(c.getColumnIndex("easytalkid")) + " " + c.getInt(c.getColumnIndex("isfavorite")) + " "
					+ c.getInt(c.getColumnIndex("favoriteindex")));
		c.close();
		db.close();
		return rows;
	}

	/** The window opened last (a popup menu or a dialog). */
	public static View popup() {
		List<View> w = android.view.WindowManagerGlobal.getInstance().getWindowViews();
		// The last window added is the newest; this throws if no window is open.
		return w.get(w.size() - 1);
	}

	/** Texts of the TextViews with this id under v, in order. */
	public static List<String> texts(View v, int id) {
		List<String> out = new ArrayList<String>();
		collect(v, id, out);
		return out;
	}

	static void collect(View v, int id, List<String> out) {
		// Collects only visible TextViews with the id, depth-first, so the order is the layout
		// order.
		if (v.getId() == id && v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
	}
}
