/*
 * Inflates every resource in R.layout and R.xml, except three names, into a detached FrameLayout
 * through an inflater themed with XTheme. Any null view or runtime error fails the test with the
 * resource's name.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every layout and title bar the code sets or inflates inflates, custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutAndTitleInflates() throws Exception {
		// The theme wrapper lets theme attributes that the layouts refer to resolve during
		// inflation.
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.XTheme));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		for (Class<?> type : new Class<?>[] { R.layout.class, R.xml.class }) {
			for (Field f : type.getFields()) {
				if (f.getName().matches("ani_rotate|back|colorchanges")) continue; // an animation and two drawables
				try {
					// With attachToRoot false, the parent only supplies layout params, so nothing
					// accumulates in it across the loop.
					assertNotNull(inflater.inflate(f.getInt(null), parent, false));
				} catch (RuntimeException e) {
					// The message names the failing resource, for example layout.main, and keeps
					// the cause.
					throw new AssertionError(type.getSimpleName() + "." + f.getName(), e);
				}
			}
		}
	}
}
