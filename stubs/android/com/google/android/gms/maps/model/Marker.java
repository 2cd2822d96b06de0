/*
 * Stand-in for Google Maps' Marker: a marker on the map, with the title and snippet it was added
 * with.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap.
 */
public final class Marker {
	private final String mTitle;
	private final String mSnippet;

	public Marker(MarkerOptions options) {
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
