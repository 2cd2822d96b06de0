/*
 * Stand-in for Google Maps' LatLngBounds: the smallest box around the points a Builder includes.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude box from southwest to northeast (it may cross the 180th meridian).
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360.0 : northeast.longitude;
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (southwest.longitude + east) / 2.0);
	}

	/**
	 * Grows the box to each included point, on the side that keeps it narrowest.
	 */
	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(mWest)) {
				mWest = lng;
				mEast = lng;
			} else if (!(mWest <= mEast ? mWest <= lng && lng <= mEast : mWest <= lng || lng <= mEast)) {
				if ((mWest - lng + 360.0) % 360.0 < (lng - mEast + 360.0) % 360.0) {
					mWest = lng;
				} else {
					mEast = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
