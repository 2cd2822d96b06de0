/*
 * Stand-in for Google Maps' Marker: a marker on the map, with the position, title and snippet it
 * was added with.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap.
 */
public final class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
