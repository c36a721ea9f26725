/*
 * Draws the button normally, then paints its content description on top through
 * WordImageView.drawWord, which shares a single Paint with WordImageView.
 */
package com.dalnodex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** ImageButton that shows its word over its image, as WordImageView does. */
public class WordImageButton extends ImageButton {

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		WordImageView.drawWord(this, canvas);
	}
}
