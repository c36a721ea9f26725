// Stand-in for the Google Maps add-on: map view that keeps the state it is given and draws only its overlays (no map tiles).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	boolean builtInZoomControls;
	boolean satellite;
	boolean streetView;
	boolean traffic;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void setStreetView(boolean on) {
		streetView = on;
		invalidate();
	}

	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public boolean isStreetView() {
		return streetView;
	}

	public boolean isTraffic() {
		return traffic;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	// Linear mapping: 256 << zoom pixels per 360 degrees on both axes, center in the middle of the view.
	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				// The add-on uses Mercator, so away from the center latitudes land at other
				// pixels.
				double scale = (256.0 * (1L << zoom)) / 360e6;
				out.x = (int) (getWidth() / 2 + (in.longitudeE6 - center.longitudeE6) * scale);
				out.y = (int) (getHeight() / 2 - (in.latitudeE6 - center.latitudeE6) * scale);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The add-on first runs a shadow-true pass over all overlays; here only the false pass.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
