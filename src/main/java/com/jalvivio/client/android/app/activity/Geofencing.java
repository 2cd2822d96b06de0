package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalvivio.client.android.api.Coordinates;
import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Watches the program's regions (getRegionDefinitions: circles of a center and a radius in
 * meters) while it is on, and reports each entry into a region to the server with regionEvent.
 * The device's position comes from location updates of the GPS and network providers, checked
 * against every region. Turning it off stops the updates. Each object only carries the on/off
 * choice: the watching is shared, so starting again replaces the regions and the listener rather
 * than adding a second one.
 */
public class Geofencing {

	private static final String TAG = Geofencing.class.getSimpleName();

	/** Location updates at most once a minute, or after 50 m. */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	private static LocationListener sListener;
	private static List<GeoRegions> sRegions = new ArrayList<GeoRegions>();
	/** Codes of the regions the device was last found in, so that only entering reports. */
	private static final Set<String> sInside = new HashSet<String>();
	/** Counts the starts and stops, so that regions loaded for an older start are dropped. */
	private static int sGeneration;

	private final Context context;
	private final boolean enabled;

	public Geofencing(Context context, boolean enabled) {
		this.context = context.getApplicationContext();
		this.enabled = enabled;
	}

	/**
	 * On: loads the regions in the background, then watches them. Off: stops watching.
	 */
	public void startGeofence() {
		sGeneration++;
		if (enabled) {
			new LoadRegions(sGeneration).execute();
		} else {
			stopWatching();
		}
	}

	private void stopWatching() {
		if (sListener != null) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(sListener);
			sListener = null;
		}
		sRegions = new ArrayList<GeoRegions>();
		sInside.clear();
	}

	private void watch(List<GeoRegions> regions) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (sListener != null) {
			lm.removeUpdates(sListener);
			sListener = null;
		}
		sRegions = regions;
		// Regions no longer defined are forgotten; the device stays "inside" the others.
		Set<String> codes = new HashSet<String>();
		for (GeoRegions region : regions) {
			codes.add(region.getCode());
		}
		sInside.retainAll(codes);
		if (regions.isEmpty()) {
			return;
		}
		sListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				check(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (lm.getAllProviders().contains(provider)) {
				lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, sListener);
			}
		}
		// A device already inside a region when watching starts counts as entering it.
		Location last = AppUtil.getBestLocation(context, lm);
		if (!AppUtil.locationTooOld(last)) {
			check(last);
		}
	}

	/**
	 * Reports every region the position lies in that the device was not in before.
	 */
	private void check(Location location) {
		float[] distance = new float[1];
		for (GeoRegions region : sRegions) {
			Coordinates center = region.getCenter();
			if (center == null) {
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), center.getLatitude(), center.getLongitude(), distance);
			if (distance[0] <= region.getRadius()) {
				if (sInside.add(region.getCode())) {
					reportEntry(region, location);
				}
			} else {
				sInside.remove(region.getCode());
			}
		}
	}

	/**
	 * Sends the entry to the server in the background, for the signed-in card: no amount, the
	 * position of the device and a new transaction id.
	 */
	private void reportEntry(final GeoRegions region, Location location) {
		if (AppUtil.sPxAPI == null || !AppUtil.sPxAPI.isSignedIn()) {
			return;
		}
		final Coordinates coords = new Coordinates();
		coords.setLatitude(location.getLatitude());
		coords.setLongitude(location.getLongitude());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppUtil.sPxAPI.regionEvent(context, null, coords, UUID.randomUUID().toString(), region,
							AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber());
				} catch (Exception e) {
					Log.e(TAG + ".reportEntry", e.getMessage(), e);
				}
			}
		}).start();
	}

	private class LoadRegions extends AsyncTask<Void, Void, List<GeoRegions>> {

		private final int generation;

		LoadRegions(int generation) {
			this.generation = generation;
		}

		@Override
		protected List<GeoRegions> doInBackground(Void... params) {
			if (AppUtil.sPxAPI == null) {
				return null;
			}
			try {
				RegionDefinitions definitions = AppUtil.sPxAPI.getRegionDefinitions(context);
				if (definitions != null && definitions.getGeoRegions() != null) {
					return definitions.getGeoRegions();
				}
				return new ArrayList<GeoRegions>();
			} catch (Exception e) {
				Log.e(TAG + ".LoadRegions", e.getMessage(), e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<GeoRegions> regions) {
			// When the regions could not be loaded, whatever is being watched stays as it is; so
			// it does when geofencing was started or stopped again meanwhile.
			if (regions != null && generation == sGeneration) {
				watch(regions);
			}
		}
	}
}
