/*
 * Serves bitmaps by URL. A cache hit is returned at once. A miss starts a new thread for that
 * call, which downloads and decodes the image, stores it in the static cache and posts it to the
 * listener through a Handler on the main looper. Access to the cache is synchronized on the map
 * itself, and nothing ever removes entries.
 */
package com.dalnodex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images from URLs on a background thread. Loaded bitmaps are kept in a cache shared by
 * all loaders, keyed by URL.
 */
public class ImageThreadLoader {
	private static final String TAG = "ImageThreadLoader";

	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	private final Handler handler;

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	public ImageThreadLoader(Context context) {
		// Bound to the main looper, so listener callbacks always run on the UI thread, whichever
		// thread called loadImage.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Returns the cached bitmap for url at once. Otherwise returns null, loads it in the
	 * background and passes it to listener on the UI thread; a failed load is not reported.
	 */
	public Bitmap loadImage(final String url, final ImageLoadedListener listener)
			throws MalformedURLException {
		synchronized (cache) {
			Bitmap cached = cache.get(url);
			if (cached != null)
				return cached;
		}
		// A url that can't be parsed throws MalformedURLException here, before any thread starts.
		final URL u = new URL(url);
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap;
				// Checked again on the worker because another load of the same URL may have
				// finished since the first check. A hit at this point is posted without
				// downloading.
				synchronized (cache) {
					bitmap = cache.get(url);
				}
				if (bitmap == null) {
					InputStream in = null;
					try {
						in = u.openStream();
						bitmap = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						Log.v(TAG, "load failed: " + url + ", " + e);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
							}
						}
					}
					// A stream that fails to decode yields a null bitmap, which is neither cached
					// nor passed to the listener.
					if (bitmap == null)
						return;
					synchronized (cache) {
						cache.put(url, bitmap);
					}
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						listener.imageLoaded(loaded);
					}
				});
			}
		}.start();
		return null;
	}
}
