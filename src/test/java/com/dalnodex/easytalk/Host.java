package com.dalnodex.easytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as a device would do it: AsyncTask on the
 * thread pool (targets of SDK 12 or lower), the sticky connectivity broadcast, the stand-in servers,
 * started activities and services brought up, finished ones torn down with their results handed
 * back, and the main looper run in real time.
 */
public class Host {

	static class Started {
		ActivityController<? extends Activity> controller;
		Activity requester;
		Intent intent;
		int requestCode = -1;
	}

	public static final List<Started> stack = new ArrayList<Started>();
	public static final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

	public static void boot() throws Exception {
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		stubserver.Servers.start();
		stack.clear();
		services.clear();
		tabs.clear();
		tabShown = null;
		tabOwner = null;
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
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (!a.isFinishing()) return a;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T find(Class<T> cls) {
		for (Started s : stack) if (cls.isInstance(s.controller.get()) && !s.controller.get().isFinishing()) return (T) s.controller.get();
		return null;
	}

	/** Runs the main looper in real time for ms, doing the platform's part after each step. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds or ms pass; tells whether it held. */
	public static boolean until(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.call()) return true;
			run(50);
		}
		return cond.call();
	}

	static void follow() {
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		Intent si;
		while ((si = sa.getNextStartedService()) != null) startService(si);
		while ((si = sa.getNextStoppedService()) != null) {
			ServiceController<?> sc = services.remove(si.getComponent() == null ? null : classOf(si));
			if (sc != null) sc.destroy();
		}
		if (services.containsKey(StartService.class) && !services.containsKey(EasytalkService.class)) {
			services.put(EasytalkService.class, Robolectric.buildService(EasytalkService.class).create());
		}
		// a finishing activity is paused before the one it started comes up
		finished();
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (r.intent.getComponent() == null) continue; // another app's screen (chooser, camera, picker)
			start(r.intent, top() == tabOwner && tabShown != null ? tabShown.get() : top(), r.requestCode);
		}
		finished();
		followTabs();
	}

	/** Tears down finished activities, handing their results back. */
	static void finished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Started s = stack.get(i);
			if (!s.controller.get().isFinishing()) continue;
			stack.remove(i);
			s.controller.pause().stop().destroy();
			if (s.controller.get() == tabOwner) closeTabs();
			if (s.requester != null && s.requestCode >= 0) {
				ShadowActivity sh = shadowOf(s.controller.get());
				shadowOf(s.requester).receiveResult(s.intent, sh.getResultCode(), sh.getResultIntent());
			}
			Activity t = top();
			if (t != null && i == stack.size()) resume(t);
		}
	}

	// Tab pages: ShadowTabHost starts no activity, so the host does LocalActivityManager's part.
	static Activity tabOwner;
	static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
	static ActivityController<? extends Activity> tabShown;

	/** The activity of the tab page with this tag, once it has been shown. */
	public static Activity tab(String tag) {
		ActivityController<? extends Activity> c = tabs.get(tag);
		return c == null ? null : c.get();
	}

	/** Starts or resumes the current tab's activity of the top TabActivity, pausing the one shown before. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void followTabs() {
		Activity t = top();
		if (!(t instanceof TabActivity)) return;
		if (t != tabOwner) closeTabs();
		tabOwner = t;
		TabHost th = ((TabActivity) t).getTabHost();
		String tag = th.getCurrentTabTag();
		if (tag == null) return;
		ActivityController c = tabs.get(tag);
		if (c != null && c == tabShown) return;
		if (tabShown != null) tabShown.pause();
		if (c == null) {
			Intent i = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(((ShadowTabHost) Shadow.extract(th)).getCurrentTabSpec())).getContentAsIntent();
			c = Robolectric.buildActivity((Class) classOf(i), i);
			tabs.put(tag, c);
			tabShown = c;
			c.setup();
		} else {
			tabShown = c;
			c.resume();
		}
	}

	static void closeTabs() {
		for (ActivityController<? extends Activity> c : tabs.values()) {
			try {
				if (c == tabShown) c.pause();
				c.stop().destroy();
			} catch (IllegalStateException ignored) {
			}
		}
		tabs.clear();
		tabShown = null;
		tabOwner = null;
	}

	static Class<?> classOf(Intent i) {
		try {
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
		sc.withIntent(i).startCommand(0, 1);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void start(Intent i, Activity requester, int requestCode) {
		if (i == null) i = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Start.class);
		Class cls = classOf(i);
		if (cls == null) return;
		Activity prev = top();
		boolean reuse = (i.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
		if (reuse) {
			for (Started s : stack) {
				if (s.controller.get().getClass() == cls && !s.controller.get().isFinishing()) {
					stack.remove(s);
					stack.add(s);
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
		s.controller.setup();
	}

	static void pause(Activity a) {
		for (Started s : stack) if (s.controller.get() == a && !a.isFinishing()) {
			try {
				s.controller.pause().stop();
				if (a == tabOwner && tabShown != null) tabShown.pause();
			} catch (IllegalStateException ignored) {
			}
		}
	}

	static void resume(Activity a) {
		for (Started s : stack) if (s.controller.get() == a) {
			try {
				s.controller.restart().start().resume();
				if (a == tabOwner && tabShown != null) tabShown.resume();
			} catch (IllegalStateException ignored) {
			}
		}
	}
}
