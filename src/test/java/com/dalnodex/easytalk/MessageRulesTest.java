/*
 * Works directly on DatabaseManager and Luncher's static message handlers, without the UI flow,
 * starting each test with a new manager. Helpers insert detail rows, read a row back as
 * "messageid/isreceived", and build the server's answer as a Message whose Bundle holds rid,
 * lmsgid and msgid. The tests cover several rules: which rows a server answer or a peer receipt
 * updates, and one summary row per new conversation. They also cover row recycling in
 * MessagesAdapter, the id an offline fetch starts from, and opening a file left by an older
 * schema.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalnodex.adapter.MessagesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The message records' rules the jobs rest on: receipts, summaries, the list's rows, the offline fetch. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	DatabaseManager db;

	@Before
	public void setUp() {
		StartService.context = RuntimeEnvironment.getApplication();
		// Static fields outlive a single test, so a manager kept in Luncher.dbM from an earlier
		// test's application is cleared before a new one is made.
		ReflectionHelpers.setStaticField(Luncher.class, "dbM", null);
		db = new DatabaseManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Inserts one MessageDetails row with a fixed timestamp of 1000, type 0 and the name "name"
	 * plus the remote id. Returns the new row id, which state() takes as its key.
	 */
	long record(String rid, int messageid, int incoming, int isreceived, String body) {
		ContentValues v = new ContentValues();
		v.put("remoteid", rid);
		v.put("remotename", "name" + rid);
		v.put("message", body);
		v.put("timestamp", 1000);
		v.put("incoming", incoming);
		v.put("messageid", messageid);
		v.put("isreceived", isreceived);
		v.put("type", 0);
		return db.insertMessageDetail(v);
	}

	/**
	 * Returns the row's message id and receipt state joined by a slash, for example "7/2". The row
	 * id is narrowed to int for the lookup.
	 */
	String state(long row) {
		Cursor c = db.getMessageDetailById(new String[] { "messageid", "isreceived" }, (int) row);
		c.moveToFirst();
		String s = c.getString(0) + "/" + c.getString(1);
		c.close();
		return s;
	}

	/**
	 * The message carries only a data Bundle; both handlers under test read the remote id and the
	 * ids from it.
	 */
	static android.os.Message answer(String rid, long lmsgid, long msgid) {
		android.os.Message m = new android.os.Message();
		Bundle b = new Bundle();
		b.putString("rid", rid);
		b.putLong("lmsgid", lmsgid);
		b.putLong("msgid", msgid);
		m.setData(b);
		return m;
	}

	@Test
	public void receiptsMarkOnlyTheirConversationsRecord() {
		long a1 = record("201", 1, 1, 1, "to 201");
		long b1 = record("202", 1, 1, 1, "to 202");
		long in = record("202", 1, 0, 0, "from 202");
		// The answer for 201's local id 1 turns only 201's outgoing row into server id 7 with
		// state 2. The rows with the same local id in 202's conversation, outgoing and incoming,
		// stay as they were.
		Luncher.messageResponse(answer("201", 1, 7));
		assertEquals("7/2", state(a1));
		assertEquals("1/1", state(b1));
		assertEquals("1/0", state(in));
		// a later local id equal to a served record's server id
		long a7 = record("201", 7, 1, 1, "to 201 again");
		// a1 already has message id 7 but is already in state 2, so only a7, still waiting in
		// state 1, takes the answer and becomes 9/2.
		Luncher.messageResponse(answer("201", 7, 9));
		assertEquals("7/2", state(a1));
		assertEquals("9/2", state(a7));
		// the receipt (28) for server id 7 from 201
		Luncher.messagePeerResponse(answer("201", 0, 7));
		// The receipt moves a1 from 2 to 3. a7 now holds id 9 and is untouched.
		assertEquals("7/3", state(a1));
		assertEquals("9/2", state(a7));
		// A receipt for id 9 from 202 does not touch 201's row that has id 9.
		Luncher.messagePeerResponse(answer("202", 0, 9));
		assertEquals("9/2", state(a7));
	}

	/**
	 * Builds the values Luncher.sendOneMsg takes for a first outgoing message, all as strings,
	 * with local id 1, state 1 and timestamp 2000.
	 */
	ContentValues sent(String rid, String body) {
		ContentValues v = new ContentValues();
		v.put("localid", "100001");
		v.put("localname", "Me");
		v.put("remoteid", rid);
		v.put("remotename", "name" + rid);
		v.put("message", body);
		v.put("timestamp", "2000");
		v.put("incoming", "1");
		v.put("isfirst", "1");
		v.put("messageid", "1");
		v.put("isreceived", "1");
		v.put("type", "0");
		v.put("filestatus", "0");
		return v;
	}

	@Test
	public void newConversationsInTheSameSecondEachGetASummary() {
		Luncher.sendOneMsg(sent("201", "hello"));
		Luncher.sendOneMsg(sent("202", "hello too"));
		Cursor c = db.getUndeletedMessages(new String[] { "remoteid", "total" });
		// One summary row per conversation, even though both share timestamp 2000.
		assertEquals(2, c.getCount());
		c.close();
		ContentValues again = sent("201", "x");
		again.remove("incoming");
		// Without incoming, the summary insert is expected to fail and return -1.
		assertEquals(-1, db.insertNewMessage(again));
	}

	@Test
	public void recycledListRowShowsItsOwnConversation() {
		Luncher.sendOneMsg(sent("201", "to Ann"));
		ContentValues later = sent("202", "to Bob (^_^)");
		// The later timestamp puts 202 first, since position 0 below shows name202.
		later.put("timestamp", "3000");
		Luncher.sendOneMsg(later);
		// The projection includes a derived local date-time column and a status column.
		String[] from = { "_id", "remotename", "message", "datetime(timestamp, 'unixepoch', 'localtime')", "status" };
		Cursor c = db.getUndeletedMessages(from);
		// An empty view-id array means the adapter fills its rows' fields itself.
		MessagesAdapter a = new MessagesAdapter(RuntimeEnvironment.getApplication(), R.layout.message_row, c, from, new int[] {});
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		View row = a.getView(0, null, parent);
		assertEquals("name202", Chat.text(row, R.id.message_name));
		// Passing the row back as convertView must return that same view, rebound to position 1's
		// data.
		assertEquals(row, a.getView(1, row, parent));
		assertEquals("name201", Chat.text(row, R.id.message_name));
		assertEquals("to Ann", Chat.text(row, R.id.message_body));
		c.moveToPosition(1);
		// The row's id field must hold the _id of cursor row 1, not the id left from position 0.
		assertEquals(c.getString(0), Chat.text(row, R.id.message_id));
		c.close();
	}

	@Test
	public void offlineFetchStartsAfterTheLastReceivedId() {
		record("201", 5, 0, 0, "from 201");
		record("201", 9, 1, 1, "unsent to 201");
		record("201", 12, 1, 3, "to 201");
		// Only incoming rows (incoming 0) count, so the outgoing ids 9 and 12 are skipped and 5 is
		// returned. A conversation with no rows gives 0.
		assertEquals(5, db.getLastMessageDetailID("201"));
		assertEquals(0, db.getLastMessageDetailID("202"));
	}

	@Test
	public void anOlderFileGetsTheTypeColumns() {
		// Writes a version-4 file whose MessageDetails lacks the type column that record() fills.
		// The insert succeeding shows the manager brings that file up to date.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null);
		old.execSQL("CREATE TABLE MessageDetails (_id INTEGER PRIMARY KEY, remoteid TEXT, remotename TEXT, message TEXT,"
				+ " timestamp INTEGER, incoming BOOL, messageid INTEGER DEFAULT 0, isreceived INTEGER DEFAULT 0)");
		old.setVersion(4);
		old.close();
		assertTrue(record("203", 1, 0, 0, "from 203") > 0);
	}
}
