// Stand-in for the AdMob SDK: ad banner view. There is no ad service here, so it shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// No ad service: nothing is loaded.
	public void loadAd(AdRequest request) {
	}
}
