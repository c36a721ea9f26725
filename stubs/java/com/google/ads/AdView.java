// Stand-in for the AdMob SDK: ad banner view. There is no ad service here, so it shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// It shows nothing, so it takes no room (a plain View would take all the height it is offered).
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	// No ad service: nothing is loaded.
	public void loadAd(AdRequest request) {
	}
}
