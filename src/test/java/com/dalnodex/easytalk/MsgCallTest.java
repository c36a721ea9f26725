/*
 * Receives a message from a peer, opens that conversation from the Messages list, and uses the
 * title's call button and the pop-up's call entry. Luncher must then switch to the Calls tab, and
 * a single CallHistory row must appear for the peer as an app-to-app call.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: calling a conversation's partner from its title: the Calls tab places the call. */
@RunWith(RobolectricTestRunner.class)
public class MsgCallTest {

	@Test
	public void callsConversationPartner() throws Exception {
		Chat.register("7700900113");
		Peer ann = new Peer("447700900218").register("Ann");
		ann.sendText(Chat.myId(), "call me", 1);
		// One unread message confirms the peer's text arrived before the list is opened.
		assertTrue(Host.until(() -> Chat.unread() == 1, 10000));
		// Calling is only tried after an SIP registration id is stored.
		assertTrue("SIP registered", Host.until(() -> RegActivity.sipPreferences.getInt("regid", -1) != -1, 10000));
		Chat.messagesTab();
		Chat.click(Chat.list().getChildAt(0));

		Chat.title(R.id.button_message_call);
		Chat.click(Chat.popup().findViewById(R.id.message_call_call));
		assertEquals(Luncher.TAB_CALLS, Luncher.tabHost.getCurrentTab());
		assertTrue(Host.until(() -> Chat.query("SELECT callremoteid, carrier, calldirection FROM CallHistory").size() == 1, 10000));
		// The row's columns joined: the peer's id, the carrier marker "isEasyTalkCall" and
		// direction 1.
		assertEquals(ann.id + "/isEasyTalkCall/1", String.join("/", Chat.query("SELECT callremoteid, carrier, calldirection FROM CallHistory").get(0)));
		ann.close();
	}
}
