/*
 * Stand-in for Google Maps' LatLngBounds: the box around the points a Builder includes. The
 * stand-in draws no map, so it keeps no corners.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box.
 */
public final class LatLngBounds {

	/**
	 * Builds a LatLngBounds.
	 */
	public static final class Builder {

		public Builder include(LatLng point) {
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds();
		}
	}
}
