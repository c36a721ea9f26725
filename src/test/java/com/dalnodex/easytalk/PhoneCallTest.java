/*
 * Drives one registered, logged-in user through two outgoing phone calls over the SIP gateway and
 * then checks the Recents log. The first call is dialled with the PSTN key. The second is reached
 * through Contacts, the contact's phone list and the choice dialog. Each call must reach the
 * connected state before it is ended. Both are checked through the SIP URI left in
 * general.sipCallNumber. The steps share screen state through the static tabHost and activity
 * fields, so they must run in this order.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 3: phone calls through the SIP gateway, from the PSTN key and from a contact's number, logged in Recents. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

	/**
	 * True only once the call-state view exists and shows the Call_Connected string; the null
	 * check keeps it false while the call screen is not laid out, so Host.until can poll it
	 * safely.
	 */
	static boolean connected(DialPadActivity d) {
		return d.findViewById(R.id.call_state_info) != null
				&& d.getString(R.string.Call_Connected).equals(CallSteps.text(d, R.id.call_state_info));
	}

	@Test
	public void pstnKeyAndContactNumber() throws Exception {
		CallSteps.registerAndLogIn("447700900001");
		final DialPadActivity d = CallSteps.calls();

		// the PSTN key with "+44..."
		CallSteps.touch(d.findViewById(R.id.dial_num_0), 1100);
		// The 0 key held 1100 ms just above gives the leading "+", so the box reads
		// "+447700900123", as the recall check below confirms.
		CallSteps.dial(d, "447700900123");
		CallSteps.touch(d, R.id.dial_num_pstn);
		assertTrue(Host.until(() -> connected(d), 5000));
		assertEquals("sip:447700900123@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);
		// with an empty box it recalls the last phone number
		CallSteps.touch(d, R.id.dial_num_pstn);
		// The box was empty, so the PSTN key refilled it with the last number, "+" included.
		assertEquals("+447700900123", d.sip_uri_box.getText().toString());
		// Emptied again so the box starts blank for the Contacts part.
		d.sip_uri_box.setText("");

		// a contact's phone number: Contacts, all, the contact, the number, "make phone call"
		FacebookAccount carol = new FacebookAccount();
		carol.userid = "11";
		carol.accountname = carol.firstname = carol.sort_key = "Carol";
		// The number goes in emailorphone, which the contact's phone list below shows.
		carol.emailorphone = "+447700900124";
		FriendsDB fdb = new FriendsDB(d);
		fdb.insertContacts(carol);
		fdb.close();
		Luncher l = Host.find(Luncher.class);
		Luncher.tabHost.setCurrentTabByTag("Contacts");
		Host.run(200);
		l.findViewById(R.id.button_all_contacts).performClick();
		Host.run(200);
		// The first row is taken to be Carol.
		ListView contacts = ((Contacts) Contacts.contactsActivity).getListView();
		contacts.getChildAt(0).performClick();
		Host.run(200);
		ListView phones = (ListView) Contacts.contactsActivity.findViewById(R.id.ab_phone_list);
		// Clicking the first number opens the choice dialog read next as the latest dialog.
		phones.performItemClick(phones.getChildAt(0), 0, 0);
		Host.run(100);
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.make_phone_call).performClick();
		assertTrue(Host.until(() -> connected(d), 5000));
		assertEquals("sip:447700900124@sip.server.example", general.sipCallNumber);
		CallSteps.touch(d, R.id.endcall);

		// both logged in Recents
		Luncher.tabHost.setCurrentTabByTag("Recents");
		Host.run(200);
		ListView list = (ListView) Recents.recentsActivity.findViewById(R.id.calls_history);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.call_row_number)).getText().toString());
		// Rows read "label (count)": the dialled number has no contact, so it shows as the number,
		// while Carol's call shows her name; the failure message prints all rows.
		assertTrue(rows.toString(), rows.contains("+447700900123 (1)") && rows.contains("Carol (1)"));
	}
}
