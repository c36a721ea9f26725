package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the title's search box lists the conversations whose name starts with the text typed. */
@RunWith(RobolectricTestRunner.class)
public class MsgSearchTest {

	@Test
	public void searchesConversationsByName() throws Exception {
		Luncher l = Chat.register("7700900112");
		Peer ann = new Peer("447700900215").register("Ann");
		Peer anna = new Peer("447700900216").register("Annabel");
		Peer bob = new Peer("447700900217").register("Bob");
		ann.sendText(Chat.myId(), "a", 1);
		anna.sendText(Chat.myId(), "b", 1);
		bob.sendText(Chat.myId(), "c", 1);
		assertTrue(Host.until(() -> Chat.unread() == 3, 10000));
		Chat.messagesTab();
		assertEquals(3, Chat.list().getChildCount());
		// a search handed to the page lists that name alone; the whole list comes back after
		Messages m = (Messages) Messages.messagesActivity;
		m.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bob"));
		assertEquals(1, Chat.list().getChildCount());
		m.showReceivedMessages("");
		assertEquals(3, Chat.list().getChildCount());

		Chat.title(R.id.button_search_message);
		EditText box = (EditText) l.findViewById(R.id.message_search_edit);
		box.setText("ann");
		ListView found = Chat.list();
		assertEquals(2, found.getChildCount());
		box.setText("Annab");
		found = Chat.list();
		assertEquals(1, found.getChildCount());
		assertEquals("Annabel", Chat.text(found.getChildAt(0), R.id.message_name));
		Chat.click(found.getChildAt(0));
		assertEquals("Annabel", ((TextView) l.findViewById(R.id.message_content_title)).getText().toString());
		ann.close();
		anna.close();
		bob.close();
	}
}
