package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: sending a text with an emoticon from the emoji panel, its delivery states, and the length limit. */
@RunWith(RobolectricTestRunner.class)
public class MsgSendTextTest {

	@Test
	public void sendsTextWithEmoticonWithinLimit() throws Exception {
		Chat.register("7700900103");
		Peer ann = new Peer("7700900204").register("Ann");
		ann.sendText(Chat.myId(), "hi", 1);
		assertTrue(Host.until(() -> Chat.unread() == 1, 10000));
		Chat.messagesTab();
		Chat.click(Chat.list().getChildAt(0));

		Messages m = (Messages) Messages.messagesActivity;
		Chat.click(m.findViewById(R.id.Image_Add));
		assertEquals(View.VISIBLE, m.findViewById(R.id.msgAddBar).getVisibility());
		Chat.click(m.findViewById(R.id.emoji_0_2));
		EditText in = (EditText) Chat.input();
		assertEquals("(^_^)", in.getText().toString());
		assertEquals(1, in.getText().getSpans(0, 5, ImageSpan.class).length);
		Chat.send(" see you");
		assertEquals("", in.getText().toString());
		byte[] got = ann.expect(11);
		assertEquals("(^_^) see you", Peer.text(got));
		ListView d = Chat.detail();
		TextView bubble = (TextView) d.getChildAt(1).findViewById(R.id.msgd_content);
		assertTrue(bubble.getText().toString().endsWith("(^_^) see you"));
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
		assertEquals(View.VISIBLE, d.getChildAt(1).findViewById(R.id.msgd_r_photo).getVisibility());

		// served (27), then delivered when Ann's app acknowledges (28)
		String sent = "SELECT isreceived FROM MessageDetails WHERE incoming = 1";
		assertTrue(Host.until(() -> "2".equals(Chat.query(sent).get(0)[0]), 5000));
		ann.ack(Peer.int32(got, 0), Chat.myId());
		assertTrue(Host.until(() -> "3".equals(Chat.query(sent).get(0)[0]), 5000));

		// over 250 characters: a notice, the text cut to 250 and the box locked until sent
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 251; i++)
			sb.append((char) ('a' + i % 26));
		in.setText(sb);
		Host.run(200);
		assertEquals("Text exceeds max limit!", ShadowToast.getTextOfLatestToast());
		assertEquals(sb.substring(0, 250), in.getText().toString());
		assertFalse(in.isEnabled());
		Chat.click(m.findViewById(R.id.SendButton));
		assertEquals(sb.substring(0, 250), Peer.text(ann.expect(11)));
		assertTrue(in.isEnabled());

		// a typed '&' gets a space after it, except as the 250th character
		in.setText("");
		in.append("tea &");
		Host.run(100);
		assertEquals("tea & ", in.getText().toString());
		in.setText(sb.substring(0, 249) + "&!");
		Host.run(200);
		assertEquals(sb.substring(0, 249) + "&", in.getText().toString());
		ann.close();
	}
}
