// Stand-in for the Google Maps add-on: own-location overlay (type only).
package com.google.android.maps;

public class MyLocationOverlay extends Overlay {
}
