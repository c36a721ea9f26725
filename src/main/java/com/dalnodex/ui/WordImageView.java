/*
 * Draws the image first and then the word on top of it. The static Paint is shared with
 * WordImageButton and is created on first use.
 */
package com.dalnodex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that shows its word (the layout's android:contentDescription) centred over its image,
 * for controls whose art carries no word. The word shows and hides with the view.
 */
public class WordImageView extends ImageView {

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWord(this, canvas);
	}

	/** White with a dark outline, so the word reads on light and dark art alike; drawn on the UI thread only. */
	private static Paint paint;

	static void drawWord(View v, Canvas canvas) {
		CharSequence word = v.getContentDescription();
		if (word == null) return;
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setShadowLayer(3, 0, 0, Color.BLACK);
		}
		// Set on every draw because the shared Paint may serve views with different densities: 16
		// sp at a scaledDensity of 2 gives 32 px.
		paint.setTextSize(16 * v.getResources().getDisplayMetrics().scaledDensity);
		// ascent is negative, so subtracting ascent and descent centres the glyphs vertically: a
		// height of 100 with ascent -24 and descent 6 puts the baseline at (100 + 24 - 6) / 2 =
		// 59.
		float y = (v.getHeight() - paint.ascent() - paint.descent()) / 2f;
		canvas.drawText(word.toString(), v.getWidth() / 2f, y, paint);
	}
}
