/*
 * Walks RegActivity's country code through detection and manual choice. The label first shows the
 * country the stub server detects, then the CountryCode list opens. Filtering it closes the full
 * cursor, and picking its one row updates the label. Opening the list again and leaving with its
 * button closes that list's cursor and keeps the choice. find locates views by type, since the
 * list's views are not read by id.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the country code on RegActivity: detected from the IP address, then chosen from the list. */
@RunWith(RobolectricTestRunner.class)
public class CountryTest {

	@Test
	public void detectThenChooseCountry() throws Exception {
		Host.boot();
		final RegActivity reg = (RegActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), RegActivity.class), 100);
		final TextView label = (TextView) reg.findViewById(R.id.country_code_text);
		// With no country set on the stub server, detection gives the United Kingdom.
		assertTrue(Host.until(() -> "(+44)United Kingdom".equals(label.getText().toString()), 10000));

		label.performClick();
		Host.run(100);
		CountryCode list = (CountryCode) Host.top();
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		Cursor all = ((CursorAdapter) rows.getAdapter()).getCursor();
		find(list.getWindow().getDecorView(), EditText.class).setText("Fra");
		// Filtering replaces the adapter's cursor and closes the unfiltered one.
		assertTrue(all.isClosed());
		assertEquals(1, rows.getAdapter().getCount());
		// The row view is built from the adapter, and its id comes from the cursor, as a real tap
		// passes them.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		assertTrue(Host.until(() -> "(+33)France".equals(label.getText().toString()), 5000));

		// back without a choice changes nothing
		label.performClick();
		Host.run(100);
		rows = find(Host.top().getWindow().getDecorView(), ListView.class);
		// The first Button in depth-first order is the list's back button.
		find(Host.top().getWindow().getDecorView(), Button.class).performClick();
		// One activity left on the stack means CountryCode has finished and only RegActivity
		// remains.
		assertTrue(Host.until(() -> Host.stack.size() == 1, 5000));
		assertTrue(((CursorAdapter) rows.getAdapter()).getCursor().isClosed());
		assertEquals("(+33)France", label.getText().toString());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		}
		return null;
	}
}
