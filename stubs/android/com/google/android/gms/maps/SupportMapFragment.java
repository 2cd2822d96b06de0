/*
 * Stand-in for Google Maps' SupportMapFragment: a support-library Fragment (it can be declared in
 * a layout with <fragment class="com.google.android.gms.maps.SupportMapFragment">) whose view is
 * a plain blank view and whose GoogleMap keeps the map's state without drawing it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one GoogleMap, made with the fragment's view; getMap() answers null before that, as the
 * old Maps API did.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity().getApplicationContext());
		}
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
