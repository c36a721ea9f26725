/*
 * Boots the host, opens the launcher and lets the app run for the chosen time, then prints the
 * class of the top activity. When one exists, it draws that activity's decor view into a bitmap
 * and writes it out as a PNG.
 */
package com.dalnodex.easytalk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in servers, then the launcher Start as a user would open
 * it, the main looper in real time for -Drun.seconds (default 15), the log on stdout, and a PNG of
 * the screen reached in target/screen.png. Not part of the test run (its name ends in neither Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		// Set before boot so that start-up log lines also reach stdout.
		ShadowLog.stream = System.out;
		Host.boot();
		Host.launch(null, Long.getLong("run.seconds", 15) * 1000);
		Activity top = Host.top();
		System.out.println("Screen reached: " + (top == null ? "none" : top.getClass().getName()));
		if (top == null) return;
		View root = top.getWindow().getDecorView();
		// Math.max keeps both sizes at least 1, because createBitmap rejects a zero width or
		// height, which happens when the view was never laid out.
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory, and a missing target directory
		// makes this throw FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
