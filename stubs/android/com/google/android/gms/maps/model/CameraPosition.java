/*
 * Stand-in for Google Maps' CameraPosition: where the map camera looks (target) and its zoom. The
 * stand-in draws no map, so it keeps neither.
 */
package com.google.android.gms.maps.model;

/**
 * A camera position. Made with its Builder.
 */
public final class CameraPosition {

	/**
	 * Builds a CameraPosition.
	 */
	public static final class Builder {

		public Builder target(LatLng target) {
			return this;
		}

		public Builder zoom(float zoom) {
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition();
		}
	}
}
