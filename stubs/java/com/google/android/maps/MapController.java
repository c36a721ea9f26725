// Stand-in for the Google Maps add-on: moves and zooms a MapView (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public int setZoom(int zoomLevel) {
		// Not clamped to 1..21, unlike the add-on.
		view.zoom = zoomLevel;
		view.invalidate();
		return zoomLevel;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}
}
