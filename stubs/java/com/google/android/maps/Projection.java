// Stand-in for the Google Maps add-on: maps positions to screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
