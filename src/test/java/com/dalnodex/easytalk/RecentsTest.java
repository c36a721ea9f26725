/*
 * Walks the Recents tab end to end for one logged-in user. It makes four calls to a registered
 * peer and one call-back, takes two declined incoming calls, and checks the grouped list, the
 * detail, rename, favourites, deletion by fling and trash, search, and the BACK prompt. callAndEnd
 * places and ends a call; declined rings in and declines. rows reads each laid-out row's "name
 * (count)" text, fling swipes a row, and detail with count reads the detail text. Each section
 * depends on the history the earlier ones left, so the order matters.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 6: the Recents tab. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

	static boolean connected(DialPadActivity d) {
		// Polled by Host.until: false until the call-state view exists and shows Call_Connected.
		return d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info));
	}

	/** The call key (with the box as it is), connected, ended; a second apart, as the log keeps one call per person and second. */
	static void callAndEnd(final DialPadActivity d) throws Exception {
		// Dials whatever the box holds; the loop below refills it between calls.
		CallSteps.touch(d, R.id.dial_num_call);
		assertTrue(Host.until(() -> connected(d), 8000));
		CallSteps.touch(d, R.id.endcall);
		Host.run(1000);
	}

	static void declined(String name, String id, int callNo) throws Exception {
		// Rings in from the given name and id, with callNo identifying this call.
		CallSteps.ringIn(name, id, callNo);
		assertTrue(Host.until(() -> Host.find(IncomingCallActivity.class) != null, 3000));
		CallSteps.touch(Host.find(IncomingCallActivity.class), R.id.decline_incoming_call);
		// The decline counts as done once Luncher is back on top and ET_stoped is false.
		assertTrue(Host.until(() -> Host.top() == Luncher.luncherActivity && !Luncher.ET_stoped, 3000));
		// The same one-second gap as callAndEnd, so the next call gets its own second in the log.
		Host.run(1000);
	}

	static ListView list() {
		// Every read first runs 200 ms so the list reflects the last action.
		Host.run(200);
		return (ListView) Recents.recentsActivity.findViewById(R.id.calls_history);
	}

	static List<String> rows() {
		ListView l = list();
		List<String> r = new ArrayList<String>();
		// getChildCount covers only the rows the ListView has laid out, enough for these short
		// lists.
		for (int i = 0; i < l.getChildCount(); i++)
			r.add(((TextView) l.getChildAt(i).findViewById(R.id.call_row_number)).getText().toString());
		return r;
	}

	static void fling(View v) {
		// A rightward swipe from x 5 to x 300 over 60 ms on one row; all events share the down
		// time t.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 5, 0));
		Host.run(100);
	}

	static String detail() {
		return CallSteps.text(Recents.recentsActivity, R.id.call_content_detail);
	}

	static int count(String s, String part) {
		// The limit -1 keeps trailing empty pieces, so pieces minus one counts the matches:
		// "Outgoing: a Outgoing: b" splits into 3 pieces, giving 2. part is a regex, so it must
		// hold no special characters.
		return s.split(part, -1).length - 1;
	}

	@Test
	public void listsDetailCallBackRenameFavouriteSearchDeleteClearAndBack() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		Peer bob = new Peer("447700900002").register("Bob");
		DialPadActivity d = CallSteps.calls();
		d.sip_uri_box.setText("+447700900002");
		// Each pass calls, ends, and presses the call key on the box, which refills it with the
		// last number for the next pass: four calls to Bob.
		for (int i = 0; i < 4; i++) {
			callAndEnd(d);
			CallSteps.touch(d, R.id.dial_num_call); // recalls the number
		}
		// Two declined rings from different callers, later expected in the missed list.
		declined("Carol", "100101", 1);
		declined("Dave", "100102", 2);
		Luncher l = Host.find(Luncher.class);

		// received: Bob's four calls; the detail shows three and "...", "show all" the four
		Luncher.tabHost.setCurrentTabByTag("Recents");
		assertEquals("[Bob (4)]", rows().toString());
		// The row's detail button, not the row itself, opens the detail.
		list().getChildAt(0).findViewById(R.id.call_detail).performClick();
		assertEquals("Bob", CallSteps.text(Recents.recentsActivity, R.id.call_name));
		assertEquals("Bob", CallSteps.text(l, R.id.call_content_title));
		assertEquals(3, count(detail(), "Outgoing:"));
		assertTrue(detail().contains("..."));
		Recents.recentsActivity.findViewById(R.id.call_show_all).performClick();
		assertEquals(4, count(detail(), "Outgoing:"));
		l.findViewById(R.id.button_back_calls).performClick();

		// a tap calls back
		CallSteps.touch(list().getChildAt(0), 0);
		assertTrue(Host.until(() -> connected(d), 8000));
		// The call-back goes to Bob's id on the SIP gateway.
		assertEquals("sip:" + bob.id + "@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);
		Luncher.tabHost.setCurrentTabByTag("Recents");
		// The call-back is grouped into the same row, raising the count from 4 to 5.
		assertEquals("[Bob (5)]", rows().toString());

		// the long-press menu: rename, then the detail (with the name) and add to favourites
		CallSteps.touch(list().getChildAt(0), 800);
		// The 800 ms touch above is a long press; its menu is the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_name).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		// the name field is a text field for the keyboard
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT, ((EditText) edit.findViewById(R.id.edit_displayname)).getInputType() & android.text.InputType.TYPE_MASK_CLASS);
		((EditText) edit.findViewById(R.id.edit_displayname)).setText("Robert");
		edit.findViewById(R.id.edit_ok).performClick();
		// Rename changes only the row's label; the count stays 5.
		assertEquals("[Robert (5)]", rows().toString());
		CallSteps.touch(list().getChildAt(0), 800);
		ShadowDialog.getLatestDialog().findViewById(R.id.detail).performClick();
		Host.run(100);
		assertEquals("Robert", CallSteps.text(Recents.recentsActivity, R.id.call_name));
		assertEquals("Robert", CallSteps.text(l, R.id.call_content_title));
		Recents.recentsActivity.findViewById(R.id.call_detail_favorite).performClick();
		assertEquals("Add To Favorite Succeed.", ShadowToast.getTextOfLatestToast());
		// The favourite is checked in Contacts.db by Bob's easytalk id, where isfavorite must be
		// 1.
		Cursor fav = Contacts.db.getContactByEasytalkId(bob.id);
		assertTrue(fav.moveToFirst());
		assertEquals(1, fav.getInt(fav.getColumnIndex("isfavorite")));
		fav.close();
		l.findViewById(R.id.button_back_calls).performClick();

		// missed: Carol in red and Dave; a fling deletes Carol's, the trash clears the rest
		l.findViewById(R.id.calls_missed).performClick();
		// Dave declined later and is listed first; Carol's row is the second child.
		assertEquals("[Dave (1), Carol (1)]", rows().toString());
		fling(list().getChildAt(1));
		// Reads the message null-safely, so a missing dialog fails the assertion instead of
		// throwing.
		assertEquals("Do you want to clear call history about Carol ?", ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming with the positive button removes only Carol's history.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("[Dave (1)]", rows().toString());
		l.findViewById(R.id.button_trash_calls).performClick();
		// The trash also asks first; confirming empties the missed list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("[]", rows().toString());

		// search by name: the count, the detail, and its delete
		l.findViewById(R.id.button_search_calls).performClick();
		((EditText) l.findViewById(R.id.search_edit_content)).setText("Rob");
		// The search matches the renamed row, so the trash cleared only the missed list and
		// Robert's five calls remain.
		assertEquals("[Robert (5)]", rows().toString());
		list().getChildAt(0).findViewById(R.id.call_detail).performClick();
		// Opened from a search result, the detail still shows three entries.
		assertEquals(3, count(detail(), "Outgoing:"));
		Recents.recentsActivity.findViewById(R.id.call_detail_delete).performClick();
		DatabaseManager dbm = new DatabaseManager(d);
		// After the delete, DatabaseManager has no detail left for Bob's id.
		assertNull(dbm.getReceivedCallDetail(bob.id));
		dbm.close();

		// BACK: "leave to background?", yes: the app's screens close
		Recents.recentsActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.Leave_to_background), org.robolectric.Shadows.shadowOf(leave).getMessage().toString());
		leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming leaves no activity on top within 3 s.
		assertTrue(Host.until(() -> Host.top() == null, 3000));
	}
}
