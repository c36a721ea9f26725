/*
 * Opens a conversation with a peer and sends "first", whose state reaches 2. Turning Wi-Fi off
 * drops the TCP client while the peer sends a receipt and a new text, and a new local message
 * stays at state 1. With Wi-Fi back, the missed text must be stored, "first" must reach state 3,
 * and the unacknowledged message must be resent and reach state 2, leaving four rows.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: after a new login the app fetches what it missed (senders 25/26, last ids 23/24, messages
 * 21/22), the receipts it missed (30/31), and resends what the server never acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgOfflineSyncTest {

	static String status(String body) {
		// Returns the receipt state of the first row with that body, so each body used in the test
		// must be unique.
		return Chat.query("SELECT isreceived FROM MessageDetails WHERE message = ?", body).get(0)[0];
	}

	@Test
	public void syncsAfterReconnect() throws Exception {
		Chat.register("7700900105");
		String me = Chat.myId();
		Peer ann = Chat.openedBy("7700900207", "hi");
		Chat.send("first");
		// The int at offset 0 of the type-11 frame is the server's id for "first", which the
		// peer's receipt refers to later.
		int first = Peer.int32(ann.expect(11), 0);
		assertTrue(Host.until(() -> "2".equals(status("first")), 5000));

		// the Wi-Fi drops: the app closes its connection; meanwhile Ann reads "first" and writes
		Chat.wifi(false);
		assertNull(StartService.tCPClient);
		ann.ack(first, me);
		ann.sendText(me, "while you were away", 2);
		ann.expect(27);
		Chat.send("are you back?");
		// State 1: stored but not acknowledged while offline.
		assertEquals("1", status("are you back?"));

		Chat.wifi(true);
		assertTrue("missed message", Host.until(() -> Chat.query("SELECT _id FROM MessageDetails WHERE message = ? AND incoming = 0",
				"while you were away").size() == 1, 20000));
		assertTrue("missed receipt", Host.until(() -> "3".equals(status("first")), 10000));
		assertEquals("are you back?", Peer.text(ann.expect(11)));
		assertTrue("resent", Host.until(() -> "2".equals(status("are you back?")), 5000));
		// Four rows: "hi", "first", "are you back?" and the missed message.
		assertEquals(4, Chat.detail().getChildCount());
		ann.close();
	}
}
