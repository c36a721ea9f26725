/*
 * Registers the user and two peers, one by a number with the home country code and one with an
 * email address. From the Messages tab it opens the new-message screen, which an incoming message
 * must not close. An unknown number must give a toast naming it and leave the screen open with
 * isSending cleared. A home number without prefix and the peer's address must each open that
 * peer's conversation, where a sent text reaches the right peer, with one Message row per
 * conversation.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 10: a new message to a number or an address looked up on the server; an unknown one is refused. */
@RunWith(RobolectricTestRunner.class)
public class MsgNewTest {

	/**
	 * Types the recipient into the NewMsgActivity instance found and presses its send button.
	 */
	static void recipient(String to) {
		NewMsgActivity n = Host.find(NewMsgActivity.class);
		((EditText) n.findViewById(R.id.message_new_edit)).setText(to);
		Chat.click(n.findViewById(R.id.message_new_send));
	}

	@Test
	public void picksRecipientByNumberOrAddress() throws Exception {
		Luncher l = Chat.register("7700900110");
		// Ann's number as the app completes a number typed without a prefix: with its country code
		Peer ann = new Peer(DialPadActivity.countryCodeNum + "7700900210").register("Ann");
		Peer bob = new Peer("447700900211");
		bob.email = "bob@mail.example";
		bob.register("Bob");
		Chat.messagesTab();
		View add = Messages.messagesActivity.findViewById(R.id.message_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		Chat.click(add);
		assertTrue(Host.top() instanceof NewMsgActivity);
		// a message meanwhile leaves the new-message screen open
		ann.sendText(Chat.myId(), "hi there", 1);
		// One stored detail row shows the incoming message was saved while the screen stayed open.
		assertTrue(Host.until(() -> Chat.query("SELECT _id FROM MessageDetails").size() == 1, 5000));
		assertTrue(Host.top() instanceof NewMsgActivity);

		recipient("7700900999");
		assertTrue(Host.until(() -> "Not an EasyTalk user: 7700900999".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(Host.top() instanceof NewMsgActivity);
		// isSending being cleared leaves the screen ready for another try.
		assertFalse(NewMsgActivity.isSending);

		// a number in the home country: the conversation with Ann opens
		recipient("7700900210");
		// The screen closes once the lookup finds the user.
		assertTrue(Host.until(() -> Host.find(NewMsgActivity.class) == null, 10000));
		assertEquals("Ann", ((TextView) l.findViewById(R.id.message_content_title)).getText().toString());
		Chat.send("hello Ann");
		assertEquals("hello Ann", Peer.text(ann.expect(11)));

		// by address, from the title's new-message button
		Chat.title(R.id.button_back_messages);
		// The title's new-message button reopens the screen from the conversation list.
		Chat.title(R.id.button_new_message);
		recipient("bob@mail.example");
		assertTrue(Host.until(() -> Host.find(NewMsgActivity.class) == null, 10000));
		assertEquals("Bob", ((TextView) l.findViewById(R.id.message_content_title)).getText().toString());
		Chat.send("hello Bob");
		assertEquals("hello Bob", Peer.text(bob.expect(11)));
		// Two summary rows: one for each conversation.
		assertEquals(2, Chat.query("SELECT _id FROM Message").size());
		ann.close();
		bob.close();
	}
}
