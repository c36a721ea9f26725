/*
 * Builds an address book of ten contacts, all but the second registered with the server, and
 * drives the favourites grid of Contacts through adding, opening, reordering and removing. The
 * static helpers look the grid up again through Contacts.contactsActivity on every call, so they
 * always see the grid currently on screen. tiles() lists names in on-screen child order, and every
 * order assertion compares against it. drag() sends its touches through Host.touch, so the grid's
 * own touch handling does the reordering.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the favourites grid: add from a detail and from the popup, open, reorder, remove; kept across visits. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Test
	public void addOpenReorderRemoveAndKeep() throws Exception {
		AddressBook book = ContactsApp.boot();
		String[] names = { "Ann Lee", "Bob Ray", "Cal Roy", "Dan Wu", "Eve Hart", "Gil Orr", "Ida Fox", "Kai Sun", "Max Orr", "Ned Ash" };
		for (int i = 0; i < names.length; i++) {
			// Index 1 is skipped, so the second contact has no server account and never shows in
			// the popup, which lists only users.
			if (i != 1) new Peer(String.format("336123456%02d", i + 1)).register(names[i]);
			book.save(i + 1, names[i], String.format("06-12-34-56-%02d", i + 1));
		}
		ContactsApp.register("612345600");
		ContactsApp.imported(10, 9);
		Contacts contacts = ContactsApp.contacts();
		// Before anything is added the grid has no children, so the list prints as empty brackets.
		assertEquals("[]", tiles().toString());

		// from a detail
		ContactsApp.tap(R.id.button_all_contacts);
		ContactsApp.open(contacts.getListView(), "Ann Lee", true);
		ContactsApp.click(contacts.findViewById(R.id.add_favorites));
		assertEquals(View.GONE, contacts.findViewById(R.id.favorites_layout).getVisibility());
		ContactsApp.tap(R.id.button_back_detail1);
		ContactsApp.tap(R.id.button_favorite_contacts);
		assertEquals("[Ann Lee]", tiles().toString());
		// the grid, and below the popup's list, make no data-change notices of their own as they are drawn
		int[] notices = { 0, 0 };
		DataSetObserver tiles = new DataSetObserver() {
			public void onChanged() {
				notices[0]++;
			}
		}, rows = new DataSetObserver() {
			public void onChanged() {
				notices[1]++;
			}
		};
		grid().getAdapter().registerDataSetObserver(tiles);

		// several from the popup, which lists the users not yet favourites; its index jumps, and a
		// pick keeps its tick when its row comes back
		ContactsApp.tap(R.id.button_edit_contacts);
		Host.run(300);
		View popup = ContactsApp.popup();
		ListView pick = (ListView) popup.findViewById(R.id.add_favorite_list);
		ListView index = (ListView) popup.findViewById(R.id.favorite_index);
		// The first favourite is already in the grid and the second contact is not a user, so the
		// popup's list starts at the third contact.
		assertTrue(ContactsApp.shown(pick), ContactsApp.shown(pick).startsWith("[C]Cal Roy*, [D]Dan Wu*, [E]Eve Hart*"));
		grid().getAdapter().unregisterDataSetObserver(tiles);
		assertEquals(0, notices[0]);
		pick.getAdapter().registerDataSetObserver(rows);
		ContactsApp.click(pick.getChildAt(0));
		// The seventh index entry is G; the rows for C, D and E come before the first G name, so
		// the list scrolls to position 3.
		Host.tap(index.getChildAt(6));
		assertEquals("G", ((TextView) popup.findViewById(R.id.favorites_index_dialog)).getText().toString());
		assertEquals(3, pick.getFirstVisiblePosition());
		pick.getAdapter().unregisterDataSetObserver(rows);
		assertEquals(0, notices[1]);
		ContactsApp.open(pick, "Max Orr", true);
		// The third index entry returns to the top, position 0, where the first pick's row is
		// rebuilt and must still show its tick.
		Host.tap(index.getChildAt(2));
		assertEquals(0, pick.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, pick.getChildAt(0).findViewById(R.id.is_favorite).getVisibility());
		ContactsApp.click(popup.findViewById(R.id.button_add_favorites_done));
		assertEquals("[Ann Lee, Cal Roy, Max Orr]", tiles().toString());
		// The stored friend row for the ninth contact must carry the account id that the server
		// holds for that number.
		assertTrue(ContactsApp.friends().contains("9 Max Orr 0612345609 1 " + stubserver.Accounts.byNumber("33612345609").id + " 1 2"));

		// open one
		Host.tap(tile(2));
		assertEquals("Max Orr", ((TextView) contacts.findViewById(R.id.fb_con_name)).getText().toString());
		ContactsApp.tap(R.id.button_back_favorites);

		// edit mode: drag Max to the front, then remove Cal
		Host.tap(tile(0), 800);
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.remove_favorite).getVisibility());
		drag(tile(2), tile(0));
		// Dragging the third tile onto the first puts it in front and shifts the other two one
		// place right.
		assertEquals("[Max Orr, Ann Lee, Cal Roy]", tiles().toString());
		Host.tap(tile(2).findViewById(R.id.remove_favorite));
		assertEquals("[Max Orr, Ann Lee]", tiles().toString());

		// away and back: the same favourites in the same order
		ContactsApp.tap(R.id.rb_recnets);
		ContactsApp.tap(R.id.rb_contacts);
		assertEquals("[Max Orr, Ann Lee]", tiles().toString());
		assertEquals(View.GONE, tile(0).findViewById(R.id.remove_favorite).getVisibility());
	}

	static GridView grid() {
		return (GridView) Contacts.contactsActivity.findViewById(R.id.favorites_gridview);
	}

	static View tile(int i) {
		// GridView keeps children only for visible positions, so the child index is the adapter
		// position minus the first visible position.
		return grid().getChildAt(i - grid().getFirstVisiblePosition());
	}

	static List<String> tiles() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid().getChildCount(); i++)
			names.add(((TextView) grid().getChildAt(i).findViewById(R.id.favorites_name)).getText().toString());
		return names;
	}

	/** A finger down on one tile, moved over another, and lifted there. */
	static void drag(View from, View to) {
		GridView g = grid();
		// A tile's left and top are relative to its parent grid, which is the origin Host.touch
		// expects before adding the grid's window offset.
		float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
		float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		Host.touch(g, MotionEvent.ACTION_DOWN, x0, y0);
		// Five steps: the first move lands a fifth of the way, for example, and the fifth lands on
		// the target centre, so the grid sees a path rather than one jump.
		for (int i = 1; i <= 5; i++) Host.touch(g, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		Host.touch(g, MotionEvent.ACTION_UP, x1, y1);
		// Lets the grid apply the drop before the tiles are read.
		Host.run(300);
	}
}
