/*
 * Stand-in for Google Maps' MarkerOptions: position, title and snippet of a marker to add (the
 * stand-in draws no map, so it keeps no position).
 */
package com.google.android.gms.maps.model;

/**
 * Options for GoogleMap.addMarker.
 */
public final class MarkerOptions {
	private String mTitle;
	private String mSnippet;

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
