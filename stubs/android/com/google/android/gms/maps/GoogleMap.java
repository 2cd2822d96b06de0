/*
 * Stand-in for Google Maps' GoogleMap: draws nothing, but keeps the markers, the my-location layer
 * and the info-window listener; camera moves and the map type change nothing. getMarkers and
 * performInfoWindowClick are the stand-in's own: a test reads the markers and taps a marker's info
 * window with them.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one SupportMapFragment.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final Context mContext;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private boolean mMyLocationEnabled;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap(Context context) {
		mContext = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update) {
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * The my-location layer's fix: the newest last known location of the enabled providers, or
	 * null while the layer is off.
	 */
	public Location getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	/**
	 * A tap on the info window of marker: tells the info-window listener, if one is set.
	 */
	public void performInfoWindowClick(Marker marker) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * Told when the info window of a marker is tapped.
	 */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
