package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Job 4: a message arriving while the app is open: stored, shown, rung, and acknowledged to the sender. */
@RunWith(RobolectricTestRunner.class)
public class MsgReceiveTest {

	@Test
	public void receivesWhileOpen() throws Exception {
		Chat.register("7700900104");
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		Peer ann = new Peer("7700900205").register("Ann");
		Peer bob = new Peer("7700900206").register("Bob");
		Chat.messagesTab();

		ann.sendText(Chat.myId(), "hello", 1);
		int id = Peer.int32(ann.expect(27), 0);
		assertEquals(id, Peer.int32(ann.expect(28), 0));
		assertTrue(Host.until(() -> Chat.list().getChildCount() == 1, 5000));
		assertEquals("hello", Chat.text(Chat.list().getChildAt(0), R.id.message_body));
		String[] row = Chat.query("SELECT message, messageid, incoming, type FROM MessageDetails").get(0);
		assertEquals("hello/" + id + "/0/0", String.join("/", row));
		assertEquals(1, players.size());
		assertEquals(R.raw.msg_incoming_ring, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// with Ann's conversation open, only Bob's counts as unread
		Chat.click(Chat.list().getChildAt(0));
		bob.sendText(Chat.myId(), "are you there?", 1);
		assertTrue(Host.until(() -> Chat.unread() == 1, 5000));
		ann.sendText(Chat.myId(), "still here", 2);
		assertTrue(Host.until(() -> Chat.detail().getChildCount() == 2, 5000));
		assertEquals(1, Chat.unread());

		// message sound off
		RuntimeEnvironment.getApplication().getSharedPreferences(Settings.SP_SOUND_SETTING, 0).edit().putInt(Luncher.MESSAGES_MODE, 0).commit();
		ann.sendText(Chat.myId(), "quietly", 3);
		ann.expect(28);
		assertTrue(Host.until(() -> Chat.detail().getChildCount() == 3, 5000));
		assertEquals(3, players.size());

		// two messages arriving together are both taken
		stubserver.MessageServer.spacing = 0;
		ann.sendText(Chat.myId(), "one", 4);
		ann.sendText(Chat.myId(), "two", 5);
		assertTrue(Host.until(() -> Chat.detail().getCount() == 5, 5000));
		ann.close();
		bob.close();
	}
}
