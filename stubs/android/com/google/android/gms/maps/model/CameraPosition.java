/*
 * Stand-in for Google Maps' CameraPosition: where the map camera looks (target) and its zoom.
 */
package com.google.android.gms.maps.model;

/**
 * A camera position. Made with its Builder.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * Builds a CameraPosition.
	 */
	public static final class Builder {
		private LatLng mTarget;
		private float mZoom;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom);
		}
	}
}
