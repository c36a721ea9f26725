/*
 * Registers a user and a peer, pauses Luncher as the Home key would, and has the peer send a text.
 * A pop-up window must then take the top with no Luncher instance, showing the sender's name and
 * the text. The test replies from the pop-up, and the reply must reach the peer and the pop-up
 * must then close itself. A second message is opened by tapping the pop-up, and Luncher must show
 * the full conversation. Last, the text screen is started for the peer's phone number and must
 * answer with the app alert while showing what was sent.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: a message while the app is in the background shows the pop-up: read, reply, or open the conversation. */
@RunWith(RobolectricTestRunner.class)
public class MsgBackgroundTest {

	@Test
	public void popupReadsRepliesAndOpens() throws Exception {
		Luncher l = Chat.register("7700900114");
		Peer ann = new Peer("447700900219").register("Ann");
		Host.pause(l); // HOME
		ann.sendText(Chat.myId(), "are you up?", 1);
		assertTrue(Host.until(() -> Host.top() instanceof BackgroundMsgsWindow, 10000));
		// The pop-up appears without bringing the main screen back.
		assertNull(Host.find(Luncher.class));
		BackgroundMsgsWindow w = (BackgroundMsgsWindow) Host.top();
		String shown = Chat.text(w.findViewById(R.id.msgd_content));
		assertTrue(shown, shown.startsWith("Ann ") && shown.endsWith("are you up?"));

		((EditText) w.findViewById(R.id.InputText)).setText("yes");
		Chat.click(w.findViewById(R.id.SendButton));
		// The peer's type-11 frame carries the reply's text.
		assertEquals("yes", Peer.text(ann.expect(11)));
		assertTrue(Chat.text(w.findViewById(R.id.msgd_content)).endsWith("yes"));
		// After replying, the pop-up goes away on its own within five seconds.
		assertTrue(Host.until(() -> Host.find(BackgroundMsgsWindow.class) == null, 5000));

		// The peer's next message uses sequence 2.
		ann.sendText(Chat.myId(), "call me", 2);
		assertTrue(Host.until(() -> Host.top() instanceof BackgroundMsgsWindow, 10000));
		Chat.click(Host.top().findViewById(R.id.msgd_content));
		assertTrue(Host.until(() -> Host.top() instanceof Luncher, 5000));
		Luncher opened = (Luncher) Host.top();
		assertEquals("Ann", ((TextView) opened.findViewById(R.id.message_content_title)).getText().toString());
		ListView d = Chat.detail();
		// Three rows: the first message, the reply and "call me".
		assertEquals(3, d.getChildCount());
		assertTrue(Chat.text(d.getChildAt(1), R.id.msgd_content).endsWith("yes"));
		assertTrue(Chat.text(d.getChildAt(2), R.id.msgd_content).endsWith("call me"));
		// the keyguard the pop-up lifted is back once it is gone
		assertTrue(shadowOf(((KeyguardManager) opened.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());

		// a text to Ann's phone is shown, and goes to her number: the server answers she has the app
		Host.start(new Intent(opened, PhoneSMS.class).putExtra("phone", "447700900219"), null, -1);
		Activity p = Host.top();
		((EditText) p.findViewById(R.id.InputText)).setText("see you");
		Chat.click(p.findViewById(R.id.SendButton));
		String app = p.getString(R.string.app);
		// The alert's message must equal the app string resource before the sent text is checked.
		assertTrue(Host.until(() -> app.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		assertTrue(Chat.text(p.findViewById(R.id.msgd_content)).endsWith("see you"));
		ann.close();
	}
}
