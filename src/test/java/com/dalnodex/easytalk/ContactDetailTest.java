/*
 * Drives a contact's detail pages end to end. It boots the platform with an address book,
 * registers two peers, saves three contacts, registers the device and waits for the import, then
 * opens each contact from the Contacts tab. A one-address user's page places a SIP call and opens
 * a message thread. A two-address user's page sends an e-mail invitation and opens the user
 * address's own page. A non-user's phone row sends an SMS invitation, whose sent-intent result is
 * replayed to raise a toast, and then calls through the gateway. The steps share static state such
 * as Luncher.tabHost, general.sipCallNumber and DialPadActivity.dialActivity, so their order
 * matters.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.rallanex.asip.general.general;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a contact's detail (one address, several, not a user) and what it offers. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

	@Test
	public void detailsCallMessagePhoneAndInvitations() throws Exception {
		AddressBook book = ContactsApp.boot();
		Peer ann = new Peer("33612345601").register("Ann");
		new Peer("33612345604").register("Dan");
		book.save(1, "Ann Lee", "06-12-34-56-01");
		book.save(2, "Bob Ray", "06-12-34-56-02");
		book.save(2, "Bob Ray", "bob@mail.example");
		book.save(4, "Dan Wu", "06-12-34-56-04");
		book.save(4, "Dan Wu", "dan@mail.example");
		ContactsApp.register("612345600");
		// Five rows, one per saved address (Ann 1, Bob 2, Dan 2), must be stored, and two of them
		// marked users, before the tab can be checked.
		ContactsApp.imported(5, 2);
		Contacts contacts = ContactsApp.contacts();
		ContactsApp.tap(R.id.button_all_contacts);

		// a user with one address: call, then message
		ContactsApp.open(contacts.getListView(), "Ann Lee", true);
		assertEquals("Ann Lee", text(contacts, R.id.fb_con_name));
		// The book holds "06-12-34-56-01" but the page shows the number with its hyphens stripped,
		// as it was stored by the import.
		assertEquals("0612345601", text(contacts, R.id.fb_con_phoneoremail));
		ContactsApp.click(contacts.findViewById(R.id.fb_con_call));
		// Kept so that both calls placed in this test can be ended from the same dial pad.
		DialPadActivity dial = (DialPadActivity) DialPadActivity.dialActivity;
		// Polls for up to 10000 ms, because the call is placed only after the tab switch and the
		// SIP number lookup.
		assertTrue(Host.until(() -> "Calls".equals(Luncher.tabHost.getCurrentTabTag()) && general.sipCallNumber != null, 10000));
		// The URI is built from Ann's server id, not from the number the book holds.
		assertEquals("sip:" + ann.id + "@sip.server.example", general.sipCallNumber);
		Host.tap(dial.findViewById(R.id.endcall));
		ContactsApp.tap(R.id.rb_contacts);
		assertEquals("Ann Lee", text(contacts, R.id.fb_con_name));
		ContactsApp.click(contacts.findViewById(R.id.fb_con_sms));
		assertTrue(Host.until(() -> "Messages".equals(Luncher.tabHost.getCurrentTabTag()), 10000));
		assertEquals(ann.id, Messages.remoteID);
		assertEquals("Ann Lee", Messages.currentRemoteName);

		// a user with two addresses: the e-mail invitation, the EasyTalk address's own page
		ContactsApp.tap(R.id.rb_contacts);
		// Goes back from Ann's page to the list, which must show Dan's row before he can be
		// opened.
		ContactsApp.tap(R.id.button_back_detail1);
		ContactsApp.open(contacts.getListView(), "Dan Wu", true);
		assertEquals("0612345604", ContactsApp.texts(contacts.findViewById(R.id.easytalk_list), R.id.tv_easytalk).get(0));
		ListView emails = (ListView) contacts.findViewById(R.id.email_list);
		emails.performItemClick(emails.getChildAt(0), 0, 0);
		Host.run(100);
		// The launched intent carries the mail intent under EXTRA_INTENT, as a chooser does, so
		// the checks read the inner intent.
		Intent mail = Host.other().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "dan@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Let's Easy Talk.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(contacts.getString(R.string.Invite2), mail.getStringExtra(Intent.EXTRA_TEXT));
		ListView users = (ListView) contacts.findViewById(R.id.easytalk_list);
		// Tapping Dan's EasyTalk row opens the single-address page for that number.
		users.performItemClick(users.getChildAt(0), 0, 0);
		Host.run(200);
		assertEquals("Dan Wu", text(contacts, R.id.fb_con_name));
		assertEquals("0612345604", text(contacts, R.id.fb_con_phoneoremail));

		// that page's back leads to the favourites, which stay when the tab is left and reopened
		ContactsApp.tap(R.id.button_back_favorites);
		ContactsApp.tap(R.id.rb_recnets);
		ContactsApp.tap(R.id.rb_contacts);
		// The favourites grid is still shown after leaving the tab for Recents and coming back.
		assertTrue(contacts.findViewById(R.id.favorites_gridview).isShown());
		// rebuilt from there, the page is the contacts list
		contacts.contactResume();
		assertTrue(contacts.findViewById(R.id.contacts_index).isShown());

		// not a user: an SMS invitation (sent, then failed), then a call through the gateway
		ContactsApp.tap(R.id.button_all_contacts);
		ContactsApp.open(contacts.getListView(), "Bob Ray", false);
		assertEquals("bob@mail.example", ContactsApp.texts(contacts.findViewById(R.id.ab_email_list), R.id.tv_easytalk).get(0));
		ListView phones = (ListView) contacts.findViewById(R.id.ab_phone_list);
		phones.performItemClick(phones.getChildAt(0), 0, 0);
		// A non-user's phone row opens a dialog that offers an invitation or a call.
		ContactsApp.click(ShadowDialog.getLatestDialog().findViewById(R.id.send_sms_invitation));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0612345602", sms.getDestinationAddress());
		assertEquals(contacts.getString(R.string.Invite2), sms.getText());
		// The count is taken first, so the check below proves that the OK result raised exactly
		// one toast.
		int toasts = ShadowToast.shownToastCount();
		smsResult(sms, Activity.RESULT_OK);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Invitation [0612345602] Successed", ShadowToast.getTextOfLatestToast());
		// Replaying the same sent-intent with an error code gives the failure toast for the same
		// number.
		smsResult(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("Invitation [0612345602] Failed", ShadowToast.getTextOfLatestToast());
		phones.performItemClick(phones.getChildAt(0), 0, 0);
		Dialog choose = ShadowDialog.getLatestDialog();
		ContactsApp.click(choose.findViewById(R.id.make_phone_call));
		assertEquals("Calls", Luncher.tabHost.getCurrentTabTag());
		// The gateway call turns the local 0612345602 into 33612345602. The leading 0 is replaced
		// by France's 33, the country chosen at registration.
		assertEquals("sip:33612345602@sip.server.example", general.sipCallNumber);
		Host.tap(dial.findViewById(R.id.endcall));
	}

	/**
	 * Casts the view to a TextView, so it throws if the id is missing or names another kind of
	 * view.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The SMS service's report on the invitation: the sent-intent fired with the result. */
	static void smsResult(ShadowSmsManager.TextSmsParams sms, int code) {
		// Takes the Intent that the invitation's PendingIntent wraps, so the app's own receiver
		// gets it.
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		// The ordered broadcast starts with the given result code, which is what the receiver
		// reads as the send result.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, code, null, null);
		// Runs the main looper so the receiver and its toast run before the caller checks them.
		Host.run(200);
	}
}
