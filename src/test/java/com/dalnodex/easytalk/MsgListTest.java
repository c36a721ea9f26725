/*
 * Has two peers each send one message, a bit over a second apart, and checks the unread count and
 * the bitmap badge on the Messages button. On the Messages tab the newest conversation must come
 * first, with its name and body, an emoticon drawn as an image, and the new-message icon. Opening
 * it must leave one unread and keep the badge.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the conversations on the Messages tab, and the unread count on the Messages button. */
@RunWith(RobolectricTestRunner.class)
public class MsgListTest {

	@Test
	public void listsConversationsWithUnreadBadge() throws Exception {
		Luncher l = Chat.register("7700900101");
		Peer ann = new Peer("7700900201").register("Ann");
		Peer bob = new Peer("7700900202").register("Bob");
		ann.sendText(Chat.myId(), "first from Ann", 1);
		// Waiting 1100 ms puts Bob's message in a later second than Ann's, so the list's
		// newest-first order is certain.
		Host.run(1100);
		bob.sendText(Chat.myId(), "hi (^_^)", 1);
		assertTrue(Host.until(() -> Chat.unread() == 2, 10000));
		assertTrue("badge", l.rbMessage.getBackground() instanceof BitmapDrawable);

		Chat.messagesTab();
		ListView list = Chat.list();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getChildCount());
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		assertEquals("Bob", Chat.text(newest, R.id.message_name));
		assertEquals("hi (^_^)", Chat.text(newest, R.id.message_body));
		// In "hi (^_^)" the emoticon starts at offset 3, and the range 0 to 8 covers the whole
		// text, which must hold exactly one image span.
		assertEquals(1, ((Spanned) ((TextView) newest.findViewById(R.id.message_body)).getText()).getSpans(0, 8, ImageSpan.class).length);
		assertEquals(R.drawable.newsms, shadowOf(((ImageView) newest.findViewById(R.id.have_new_msg)).getBackground()).getCreatedFromResId());
		assertEquals("Ann", Chat.text(older, R.id.message_name));
		assertEquals("first from Ann", Chat.text(older, R.id.message_body));

		// opening Bob's conversation reads it: one unread left
		Chat.click(newest);
		assertEquals(1, Chat.unread());
		// The badge stays because Ann's message is still unread.
		assertTrue(l.rbMessage.getBackground() instanceof BitmapDrawable);
		ann.close();
		bob.close();
	}
}
