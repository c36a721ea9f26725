/*
 * Keeps a simulated activity stack, a service table and tab-page state in static fields, and moves
 * them forward in run(), which alternates real sleeps with looper idling and then calls follow().
 * follow() turns the intents recorded by the Robolectric application into built services and
 * activities, destroys stopped ones, and uses finished() to tear down finishing activities and
 * return their results. boot() must come first in each test, since it clears all the static state;
 * launch() and then run() or until() follow. The TabPages shadow sends TabHost tab changes to
 * showTab, so tab pages are created, resumed and paused here as well.
 */
package com.dalnodex.easytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as a device would do it: AsyncTask on the
 * thread pool (targets of SDK 12 or lower), the sticky connectivity broadcast, the stand-in servers,
 * started activities and services brought up, finished ones torn down with their results handed
 * back, and the main looper run in real time.
 */
public class Host {

	/**
	 * One stack entry: its controller, the requester and request code (-1 when no result is
	 * wanted), and whether it got past onCreate, which decides whether finished() pauses and stops
	 * it before destroying it.
	 */
	static class Started {
		ActivityController<? extends Activity> controller;
		Activity requester;
		Intent intent;
		int requestCode = -1;
		boolean started;
	}

	public static final List<Started> stack = new ArrayList<Started>();
	public static final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	/**
	 * The newest start id per service class; a stopSelf carrying an older id leaves the service
	 * running.
	 */
	static final Map<Class<?>, Integer> lastStart = new HashMap<Class<?>, Integer>();
	static int startId = 0;

	public static void boot() throws Exception {
		// AsyncTask work then runs on pool threads, which is one reason run() also sleeps in real
		// time.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		stubserver.Servers.start();
		stack.clear();
		services.clear();
		others.clear();
		// All these fields are static, so pages left by an earlier test are destroyed here.
		closeTabs();
		// the app's sound files play for a second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource ds) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// EasytalkService.onBind gives no binder, so a bind creates it and connects nothing.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, EasytalkService.class));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// A sticky broadcast also reaches receivers registered later, so the app gets the current
		// network state whenever it registers.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
	}

	/** Launches the app from its launcher entry (or with the given intent) and runs for ms. */
	public static Activity launch(Intent intent, long ms) {
		start(intent, null, -1);
		run(ms);
		return top();
	}

	public static Activity top() {
		// Searches from the newest entry and skips finishing ones that finished() has not removed
		// yet; an empty stack gives null.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (!a.isFinishing()) return a;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T find(Class<T> cls) {
		// Searches from the oldest entry and returns the first live instance of the class.
		for (Started s : stack) if (cls.isInstance(s.controller.get()) && !s.controller.get().isFinishing()) return (T) s.controller.get();
		return null;
	}

	/**
	 * Runs the main looper for ms, both in real time and on the looper's clock (a loaded machine
	 * takes fewer steps in real time), doing the platform's part after each step.
	 */
	public static void run(long ms) {
		// The loop ends only when both the looper time and the real time have reached ms; for
		// example run(50) idles three 20 ms steps, 60 ms in all.
		long end = System.currentTimeMillis() + ms;
		long idled = 0;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt returns at once, without further follow() steps.
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			idled += 20;
			follow();
		} while (idled < ms || System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds or ms pass; tells whether it held. */
	public static boolean until(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// A condition that already holds returns before any run, and it is checked once more
			// after the deadline.
			if (cond.call()) return true;
			run(50);
		}
		return cond.call();
	}

	static long downTime;

	/** A finger event at (x, y) from v's top left, sent through v's window as the screen sends it. */
	public static void touch(View v, int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// Moves and the lift reuse the time of the last ACTION_DOWN, so they belong to the same
		// gesture.
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		// Offset by v's position in its window because the event is dispatched from the root view.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
		v.getRootView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the middle of v, held for ms, then runs 200 ms. */
	public static void tap(View v, long ms) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		if (ms > 0) run(ms);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		run(200);
	}

	public static void tap(View v) {
		tap(v, 0);
	}

	static void follow() {
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		Intent si;
		while ((si = sa.getNextStartedService()) != null) startService(si);
		while ((si = sa.getNextStoppedService()) != null) {
			// A stop intent with no component maps to a null key, which is never in the map, so it
			// destroys nothing.
			ServiceController<?> sc = services.remove(si.getComponent() == null ? null : classOf(si));
			if (sc != null) sc.destroy();
		}
		for (Iterator<Map.Entry<Class<?>, ServiceController<?>>> it = services.entrySet().iterator(); it.hasNext();) {
			// a service that stopped itself with its latest start id is destroyed (an IntentService with nothing queued)
			Map.Entry<Class<?>, ServiceController<?>> e = it.next();
			ShadowService ss = shadowOf(e.getValue().get());
			// Example: started with ids 4 and then 7; stopSelf(4) leaves it, stopSelf(7) destroys
			// it.
			if (ss.isStoppedBySelf() && Integer.valueOf(ss.getStopSelfId()).equals(lastStart.get(e.getKey()))) {
				it.remove();
				e.getValue().destroy();
			}
		}
		// EasytalkService is created, without a start command, whenever StartService is running
		// and it is not.
		if (services.containsKey(StartService.class) && !services.containsKey(EasytalkService.class)) {
			services.put(EasytalkService.class, Robolectric.buildService(EasytalkService.class).create());
		}
		// a finishing activity is paused before the one it started comes up
		finished();
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			// Takes the plain started-activity record of the same start too, so the next read sees
			// the following start and not this one again.
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// While the tab owner is on top, the shown tab page is the requester, so the result
			// returns to the page that asked.
			Activity requester = top() == tabOwner && tabShown != null ? tabShown.get() : top();
			if (r.intent.getComponent() == null) { // another app's screen (chooser, camera, picker)
				Started o = new Started();
				o.intent = r.intent;
				o.requester = requester;
				others.add(o);
				continue;
			}
			start(r.intent, requester, r.requestCode);
		}
		// A second pass catches activities that finished during the starts just made.
		finished();
		// Runs once per showTab, while the owner is on top; tabStarted makes start and postCreate
		// happen only once per page.
		if (tabShown != null && tabShown != tabResumed && top() == tabOwner) {
			if (tabStarted.add(tabShown)) tabShown.start().postCreate(null);
			tabShown.resume();
			tabResumed = tabShown;
			// the shown page's window goes into the TabHost's tabcontent, the others hide (LocalActivityManager)
			android.view.ViewGroup content = (android.view.ViewGroup) tabOwner.findViewById(android.R.id.tabcontent);
			View page = tabShown.get().getWindow().getDecorView();
			for (int i = 0; i < content.getChildCount(); i++) content.getChildAt(i).setVisibility(View.GONE);
			if (page.getParent() == null) content.addView(page, -1, -1);
			page.setVisibility(View.VISIBLE);
			shadowOf(Looper.getMainLooper()).idle(); // laid out as it shows
		}
	}

	/** Tears down finished activities, handing their results back. */
	static void finished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Started s = stack.get(i);
			if (!s.controller.get().isFinishing()) continue;
			stack.remove(i);
			// Only activities that got past onCreate were started, so only they are paused and
			// stopped.
			if (s.started) s.controller.pause().stop();
			s.controller.destroy();
			// Destroying the TabActivity also destroys its pages and clears the tab state.
			if (s.controller.get() == tabOwner) closeTabs();
			// Results go back only for starts with a request code of 0 or more; launch passes -1.
			if (s.requester != null && s.requestCode >= 0) {
				ShadowActivity sh = shadowOf(s.controller.get());
				shadowOf(s.requester).receiveResult(s.intent, sh.getResultCode(), sh.getResultIntent());
			}
			Activity t = top();
			// The new top is resumed only when the removed entry was the top, that is when i now
			// equals the size: with three entries, removing index 2 leaves size 2.
			if (t != null && i == stack.size()) resume(t);
		}
	}

	/** Other apps' screens the app started (picker, camera), with the activity waiting for each result. */
	public static final List<Started> others = new ArrayList<Started>();

	/** The intent of the last other app's screen started, or null. */
	public static Intent other() {
		// The newest entry, the one answer() consumes.
		return others.isEmpty() ? null : others.get(others.size() - 1).intent;
	}

	/** That app's answer to the last screen started: hands its result to the activity that asked. */
	public static void answer(int resultCode, Intent data) {
		// Answers go newest first, and one must follow a start that other() shows; it gives that
		// result to the activity that asked.
		Started o = others.remove(others.size() - 1);
		shadowOf(o.requester).receiveResult(o.intent, resultCode, data);
		run(100);
	}

	// Tab pages: the TabHost (TabPages) starts a page's activity when its tab is first shown, as
	// LocalActivityManager does; the page shown is resumed with its TabActivity and gets the
	// results of what it starts.
	static Activity tabOwner;
	static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
	static final java.util.Set<ActivityController<?>> tabStarted = new java.util.HashSet<ActivityController<?>>();
	static ActivityController<? extends Activity> tabShown, tabResumed;

	/** The activity of the tab page with this tag, once it has been shown. */
	public static Activity tab(String tag) {
		ActivityController<? extends Activity> c = tabs.get(tag);
		return c == null ? null : c.get();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void showTab(Activity owner, String tag, Intent intent) {
		// A different owner means its predecessor's pages are torn down first.
		if (owner != tabOwner) closeTabs();
		tabOwner = owner;
		ActivityController c = tabs.get(tag);
		// A page is built once per tag; showing the tag again reuses it with its state.
		if (c == null && intent != null && classOf(intent) != null) {
			c = Robolectric.buildActivity((Class) classOf(intent), intent);
			((Activity) c.get()).getWindow().setContainer(owner.getWindow()); // embedded: no title of its own
			tabs.put(tag, c);
			c.create();
		}
		// The page resumed before is paused unless it is shown again; clearing tabResumed lets
		// follow() resume the shown page on its next pass.
		if (tabResumed != null && tabResumed != c) tabResumed.pause();
		tabResumed = null;
		tabShown = c;
	}

	static void closeTabs() {
		for (ActivityController<? extends Activity> c : tabs.values()) {
			// Each page is torn down inside its own try, so a controller that refuses a step does
			// not keep the others from being cleared.
			try {
				if (c == tabResumed) c.pause();
				if (tabStarted.contains(c)) c.stop();
				View page = c.get().getWindow().getDecorView();
				if (page.getParent() != null) ((android.view.ViewGroup) page.getParent()).removeView(page);
				c.destroy();
			} catch (RuntimeException ignored) {
			}
		}
		tabs.clear();
		tabStarted.clear();
		tabShown = tabResumed = null;
		tabOwner = null;
	}

	/** TabHost as the platform runs it: the page's activity exists before the tab-change listener runs. */
	@Implements(TabHost.class)
	public static class TabPages extends ShadowTabHost {
		@RealObject
		TabHost host;

		@Implementation
		@Override
		protected void setCurrentTabByTag(String tag) {
			TabHost.TabSpec spec = getSpecByTag(tag);
			// Only TabHosts whose context is an Activity go through showTab; the rest get only the
			// shadow's own behaviour.
			if (spec != null && host.getContext() instanceof Activity)
				showTab((Activity) host.getContext(), tag, ((ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
			super.setCurrentTabByTag(tag);
		}
	}

	static Class<?> classOf(Intent i) {
		try {
			// A class name not on the classpath gives null, which every caller treats as nothing
			// to start.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static void startService(Intent i) {
		Class<?> cls = classOf(i);
		if (cls == null) return;
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ServiceController sc = services.get(cls);
		if (sc == null) {
			sc = Robolectric.buildService((Class) cls, i).create();
			services.put(cls, sc);
		}
		// Ids come from one counter shared by all services and are never reused.
		lastStart.put(cls, ++startId);
		// withIntent makes onStartCommand see this intent and not the one the service was built
		// with.
		sc.withIntent(i).startCommand(0, startId);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void start(Intent i, Activity requester, int requestCode) {
		// A null intent means the launcher entry: a MAIN intent for Start.
		if (i == null) i = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Start.class);
		Class cls = classOf(i);
		if (cls == null) return;
		Activity prev = top();
		// With either flag, a live instance of the class is moved to the top and gets onNewIntent
		// instead of a new instance.
		boolean reuse = (i.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
		if (reuse) {
			for (Started s : stack) {
				if (s.controller.get().getClass() == cls && !s.controller.get().isFinishing()) {
					stack.remove(s);
					stack.add(s);
					// The previous top is paused only when it is a different activity.
					if (prev != null && prev != s.controller.get()) pause(prev);
					s.controller.newIntent(i);
					resume(s.controller.get());
					return;
				}
			}
		}
		if (prev != null) pause(prev);
		Started s = new Started();
		s.intent = i;
		s.requester = requester;
		s.requestCode = requestCode;
		s.controller = Robolectric.buildActivity(cls, i);
		stack.add(s);
		// an activity that finishes in onCreate is only destroyed, as on a device
		s.controller.create();
		if (s.controller.get().isFinishing()) return;
		s.started = true;
		// visible() attaches the window, so views are laid out and touches can be dispatched to
		// them.
		s.controller.start().postCreate(null).resume().visible();
	}

	static void pause(Activity a) {
		// Finishing activities are skipped here because finished() stops them; pausing the tab
		// owner also pauses its resumed page and clears tabResumed, so follow() resumes that page
		// when the owner returns.
		for (Started s : stack) if (s.controller.get() == a && !a.isFinishing()) {
			try {
				s.controller.pause().stop();
				if (a == tabOwner && tabResumed != null) {
					tabResumed.pause();
					tabResumed = null;
				}
			} catch (IllegalStateException ignored) {
			}
		}
	}

	static void resume(Activity a) {
		for (Started s : stack) if (s.controller.get() == a) {
			try {
				// restart comes before start because a resumed activity returns from the stopped
				// state.
				s.controller.restart().start().resume();
			} catch (IllegalStateException ignored) {
			}
		}
	}
}
