package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: deleting conversations in edit mode moves them to the trash page, where they are recovered or deleted for good. */
@RunWith(RobolectricTestRunner.class)
public class MsgTrashTest {

	static View row(String name) {
		ListView list = Chat.list();
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(Chat.text(list.getChildAt(i), R.id.message_name)))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void deletesToTrashAndRecovers() throws Exception {
		Chat.register("7700900111");
		Peer ann = new Peer("447700900212").register("Ann");
		Peer bob = new Peer("447700900213").register("Bob");
		ann.sendText(Chat.myId(), "from Ann", 1);
		assertTrue(Host.until(() -> Chat.unread() == 1, 10000));
		bob.sendText(Chat.myId(), "from Bob", 1);
		assertTrue(Host.until(() -> Chat.unread() == 2, 10000));
		Chat.messagesTab();

		Chat.title(R.id.button_message_edit);
		assertEquals(View.VISIBLE, row("Ann").findViewById(R.id.delete_message).getVisibility());
		Chat.click(row("Ann").findViewById(R.id.delete_message));
		assertEquals(1, Chat.list().getChildCount());
		Chat.title(R.id.button_message_edit);
		assertEquals(View.GONE, row("Bob").findViewById(R.id.delete_message).getVisibility());
		// the list still opens conversations
		Chat.click(row("Bob"));
		assertEquals("from Bob", Chat.text(Chat.detail().getChildAt(0), R.id.msgd_content).replaceAll(".*\n", ""));
		Chat.title(R.id.button_back_messages);

		Chat.title(R.id.button_trash_message);
		assertEquals(1, Chat.list().getChildCount());
		ImageView recover = (ImageView) row("Ann").findViewById(R.id.have_new_msg);
		assertEquals(R.drawable.recover_message, shadowOf(recover.getBackground()).getCreatedFromResId());
		Chat.click(recover);
		assertEquals(0, Chat.list().getChildCount());
		Chat.title(R.id.trash_back_messages);
		assertEquals(2, Chat.list().getChildCount());

		// deleted again, then for good from the trash page's edit mode
		Chat.title(R.id.button_message_edit);
		Chat.click(row("Ann").findViewById(R.id.delete_message));
		Chat.title(R.id.button_message_edit);
		Chat.title(R.id.button_trash_message);
		Chat.title(R.id.trash_message_edit);
		Chat.click(row("Ann").findViewById(R.id.delete_message));
		assertEquals(0, Chat.list().getChildCount());
		Chat.title(R.id.trash_message_edit);
		assertEquals(0, Chat.query("SELECT _id FROM Message WHERE remoteid = ?", ann.id).size());
		assertEquals(0, Chat.query("SELECT _id FROM MessageDetails WHERE remoteid = ?", ann.id).size());
		Chat.title(R.id.trash_back_messages);
		assertEquals(1, Chat.list().getChildCount());
		ann.close();
		bob.close();
	}
}
