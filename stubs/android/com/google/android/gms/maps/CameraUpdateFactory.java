/*
 * Stand-in for Google Maps' CameraUpdateFactory: makes camera moves to a point and zoom, to a
 * camera position, or to fit a box (zoom worked out on the Web Mercator projection, 256 px tiles).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves.
 */
public final class CameraUpdateFactory {
	private static final float MAX_ZOOM = 21.0f;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}

	/**
	 * Centres on the box with the largest zoom that shows all of it in width x height pixels less
	 * padding on each side.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360.0) % 360.0;
		double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
		double lngZoom = log2((width - 2.0 * padding) / 256.0 * 360.0 / lngSpan);
		double latZoom = log2((height - 2.0 * padding) / 256.0 * 2.0 * Math.PI / latSpan);
		float zoom = (float) Math.min(MAX_ZOOM, Math.min(lngZoom, latZoom));
		return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 + sin) / (1 - sin)) / 2.0;
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
