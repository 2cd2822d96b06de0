/*
 * Shows stores near the user on a Google map, filtered by a distance picked in a spinner. The
 * search point is the saved postal code when one is stored, otherwise the best known device
 * position: refreshMap picks that position, changeLocation starts one of two AsyncTasks and moves
 * the camera, and each task replaces the markers when the API answers. The spinner index is kept
 * in shared preferences under "distance" and read back in onCreate and onResume, so the filter
 * lasts across restarts. Tapping a marker's info window opens LocationsDetails for the store whose
 * name matches the marker title.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;

public class LocationsMap extends FragmentActivity implements
		LocationListener {

	/**
	 * Default shared preferences; "distance" here holds the spinner position as a string, not a
	 * distance.
	 */
	SharedPreferences pref;
	boolean isSignedIn;
	Spinner spinner;
	private GoogleMap map;

	private LocationManager mLocMngr;
	private final static int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Best fix known so far; written by onLocationChanged and refreshMap, and only acted on when
	 * refreshMap runs.
	 */
	private Location mCurrentLocation;
	/**
	 * Last search task started, kept so onBackPressed can cancel it.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Search radius parsed from the selected spinner text, or 5 when that text is not a number;
	 * passed to both API searches and scaled for the camera in changeLocation.
	 */
	private double mMaxDistance;
	/**
	 * Stores behind the current markers; replaced only when a search returns a non-empty list, so
	 * info-window lookups use the last non-empty result.
	 */
	List<Store> mStoreLocs;
	private String mLocationStoreGroupCode;
	/**
	 * Empty or blank means search around the device position; any other text means search by this
	 * code.
	 */
	String postal_Code = "";
	/**
	 * Last spinner position picked, written to preferences as "distance".
	 */
	private static int mPos;
	/**
	 * Mean earth radius in meters, the sphere computeOffset works on.
	 */
	static final double EARTH_RADIUS = 6371009;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);
		// Restores the API session that onSaveInstanceState stored when the activity is recreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
						.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
		}

		// Marks the map as the last locations view; QRScreen reopens this screen when it reads "2"
		// from this key.
		AppUtil.saveStringToPrefs(LocationsMap.this, "locations_tab", "2");
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String distance = pref.getString("distance", null);
		// Without a saved code, postal_Code keeps its initial empty value and searches go by
		// position.
		if (AppUtil.getStringToPrefs(LocationsMap.this, "postal_Code") != null) {
			postal_Code = AppUtil.getStringToPrefs(LocationsMap.this,
					"postal_Code");
		}
		mLocMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Must run before the lookups below: it calls requestWindowFeature and setContentView, and
		// the map fragment and spinner only exist once the layout is set.
		initialUISetup();
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		spinner = (Spinner) findViewById(R.id.distance_list);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.distance_array,
						R.layout.distance_filter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
		if (distance != null) {
			// The saved value is a position index, as written by MyOnItemSelectedListener.
			spinner.setSelection(Integer.valueOf(distance));
		}

		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		// The radius comes from the selected item's text, so "10" gives 10.0; text that is not a
		// number gives 5.
		try {
			mMaxDistance = Double.valueOf(spinner.getItemAtPosition(spinner
					.getSelectedItemPosition()).toString());
		} catch (NumberFormatException e) {
			mMaxDistance = 5;
		}

		map.setMyLocationEnabled(true);

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				// Stays null when no store name equals the marker title; with duplicate names the
				// first match in mStoreLocs wins.
				Store location = null;

				for (Store loc : mStoreLocs) {
					if (marker.getTitle().equals(loc.getName())) {
						location = loc;
						break;
					}
				}

				Intent intent = new Intent(LocationsMap.this,
						LocationsDetails.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("store", location);
				intent.putExtras(bundle);
				// Records that the details screen was opened from the map.
				AppUtil.saveStringToPrefs(LocationsMap.this, "activity", "map");
				startActivity(intent);
			}
		});

		// GPS fixes at most once a minute with no minimum movement; each one only updates
		// mCurrentLocation. The updates are removed in onDestroy.
		mLocMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0,
				this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.locations_map, menu);
		return true;
	}

	/*
	 * UI Setup for the current activity.
	 */
	private void initialUISetup() {
		// Has to come before setContentView, which Android requires for window feature requests.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locations_map);

		// False whenever there is no API session.
		isSignedIn = AppUtil.sPxAPI != null ? AppUtil.sPxAPI.isSignedIn()
				: false;

		Button locationBtn = (Button) findViewById(R.id.locationbtn);
		locationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LocationsMap.this, LocationsList.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		Button embeddedBrowserBtn = (Button) findViewById(R.id.embeddedbrowserbtn);
		// The boolean resource is read as text; new Boolean gives true only for "true" in any
		// letter case, so the browser button stays hidden otherwise.
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		Boolean isBrowserEnabled = new Boolean(isBrowser);
		if (isBrowserEnabled) {
			embeddedBrowserBtn.setVisibility(View.VISIBLE);
			embeddedBrowserBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URLValidation urlValidator = new URLValidation(
							LocationsMap.this);
					// The browser opens only when URLValidation accepts the URL.
					boolean validationResult = urlValidator.validateUrl();
					if (validationResult) {
						startActivity(new Intent(LocationsMap.this,
								EmbeddedBrowser.class)
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}

		if (isSignedIn) {
			signedUsers();
		} else {
			AppUtil.tab_Preferences(this, false);
		}

	}

	/*
	 * Signed in users get the My Account and Home buttons.
	 */
	private void signedUsers() {
		// Recomputed on each call because onResume calls this too; the buttons are only ever made
		// visible here, never hidden again.
		isSignedIn = AppUtil.sPxAPI != null ? AppUtil.sPxAPI.isSignedIn()
				: false;
		if (isSignedIn) {
			Button accountBtn = (Button) findViewById(R.id.accountbtn);
			accountBtn.setVisibility(View.VISIBLE);
			accountBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationsMap.this, Balance.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});

			Button homeBtn = (Button) findViewById(R.id.homebtn);
			homeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocationsMap.this, Home.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Group code and postal code are reloaded on every resume, so a search uses the values
		// current at that moment.
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);
		// Re-enables the my-location layer that onPause turned off.
		if (!map.isMyLocationEnabled()) {
			map.setMyLocationEnabled(true);
		}
		if (AppUtil.getStringToPrefs(LocationsMap.this, "postal_Code") != null) {
			postal_Code = AppUtil.getStringToPrefs(LocationsMap.this,
					"postal_Code");
		} else {
			// The list removes the saved code when it is cleared: the map then goes by position.
			postal_Code = "";
		}
		// When the saved index equals the current selection, setSelection below changes nothing,
		// so the map is refreshed here; when they differ, setSelection changes the selection and
		// MyOnItemSelectedListener clears and refreshes instead.
		if (pref.getString("distance", null) != null && Integer.valueOf(pref.getString("distance", null)) == (spinner
				.getSelectedItemPosition()))
			{ 
			map.clear();
			refreshMap(); 
			}

		if (pref.getString("distance", null) != null) {
			spinner.setSelection(Integer.valueOf(pref.getString("distance",
					null)));
		}
		// Rewritten on every resume, not just in onCreate, because the reorder-to-front intents
		// can bring this activity back without recreating it.
		AppUtil.saveStringToPrefs(LocationsMap.this, "locations_tab", "2");
		signedUsers();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Turns off the my-location layer while the screen is hidden; onResume turns it back on.
		if (map.isMyLocationEnabled()) {
			map.setMyLocationEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The GPS updates asked for in onCreate end with the screen.
		mLocMngr.removeUpdates(this);
	}

	/**
	 * Saves the API context so it survives the activity being recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(bundle);
	}

	private void changeLocation(Location location) {
		// A non-null location centers the camera in both branches; it picks the search only when
		// no postal code is saved.
		if (location != null) {

			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			if (postal_Code.trim().length() > 0) {
				mTask = new GetNearbyLocationsPostalCode().execute();
			} else {
				mTask = new GetNearbyLocations(location).execute();
			}
			// The cast applies to mMaxDistance before the multiplication, so the fraction is
			// dropped first: 5 gives 2500 meters and 7.5 gives 3500.
			int desiredMeters = (int) mMaxDistance * 500;
			animateCamera(desiredMeters, location);
		} else {
			// Reached only with a stored postal code, since refreshMap returns early when both the
			// code and the position are missing.
			mTask = new GetNearbyLocationsPostalCode().execute();
		}
	}

	/**
	 * Picks a position for the search, warns when none is known, then hands over to
	 * changeLocation.
	 */
	private void refreshMap() {
		Location location = null;
		Location loc = null;

		// Last known location from GPS, otherwise from the network provider
		if (mLocMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			location = mLocMngr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (mLocMngr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			location = mLocMngr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// Save the new location if there's no current location, or if it's
		// better than the current location.
		if ((mCurrentLocation != null) && (location != null)) {
			// The stored fix is passed first, so this asks whether it beats the fresh reading; if
			// not, the fresh one replaces it. A stored fix three minutes older gives timeDelta
			// -180000, which is below -TWO_MINUTES, so it is replaced.
			if (!isBetterLocation(mCurrentLocation, location))
				mCurrentLocation = location;
		}

		else if ((mCurrentLocation == null) && (location != null))
			mCurrentLocation = location;

		else if ((mCurrentLocation == null) && (location == null)) {
			// Last resort is the map's own my-location fix. With mCurrentLocation null here,
			// isBetterLocation(null, loc) returns false, so any non-null map fix is taken.
			loc = map.getMyLocation();
			if ((loc != null) && !isBetterLocation(mCurrentLocation, loc))
				mCurrentLocation = loc;
		}

		if (mCurrentLocation == null) {
			// Shown even when a saved postal code still lets the search go ahead below.
			Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG)
					.show();
		}

		// Nothing to search by: no postal code and no position.
		if (postal_Code.trim().length() == 0 && (mCurrentLocation == null)) {
			return;
		}
		changeLocation(mCurrentLocation);

	}

	@Override
	public void onLocationChanged(Location location) {
		// Only stored; the map is not redrawn until refreshMap runs again from onResume or the
		// spinner.
		mCurrentLocation = location;

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void animateCamera(int meters, Location currloc) {
		// 200 dp converted to pixels gives the width and height the bounds must fit in; the 10
		// passed below is padding in pixels.
		int boxSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200, getResources()
						.getDisplayMetrics());
		LatLng point = new LatLng(currloc.getLatitude(), currloc.getLongitude());
		LatLngBounds latLngBounds = calculateBounds(point, meters);
		if (latLngBounds != null) {
			CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(
					latLngBounds, boxSize, boxSize, 10);
			if (map != null)
				map.animateCamera(cameraupdate);
		}

	}

	/**
	 * Bounds covering the points radius meters due north, east, south and west of the center, so
	 * the camera shows a box about twice the radius across.
	 */
	private LatLngBounds calculateBounds(LatLng center, double radius) {
		return new LatLngBounds.Builder()
				.include(computeOffset(center, radius, 0))
				.include(computeOffset(center, radius, 90))
				.include(computeOffset(center, radius, 180))
				.include(computeOffset(center, radius, 270)).build();
	}

	/**
	 * Great-circle destination on a sphere of EARTH_RADIUS meters: moves distance meters from from
	 * along heading degrees clockwise from north. For 2500 m north from latitude 0, d is about
	 * 0.000392 radians, giving latitude about 0.0225 degrees and the same longitude.
	 */
	public static LatLng computeOffset(LatLng from, double distance,
			double heading) {
		double headingRadians = Math.toRadians(heading);
		double d = distance / EARTH_RADIUS;
		double fromLatRadians = Math.toRadians(from.latitude);
		double fromLonRadians = Math.toRadians(from.longitude);
		double cosDistance = Math.cos(d);
		double sinDistance = Math.sin(d);
		double sinFromLatRadians = Math.sin(fromLatRadians);
		double cosFromLatRadians = Math.cos(fromLatRadians);
		double sinLatitude = cosDistance * sinFromLatRadians + sinDistance
				* cosFromLatRadians * Math.cos(headingRadians);
		// atan2 gives the longitude change with the right sign for headings east or west; at
		// heading 0 or 180 the sine term is 0 and the longitude stays put.
		double dLon = Math.atan2(
				sinDistance * cosFromLatRadians * Math.sin(headingRadians),
				cosDistance - sinFromLatRadians * sinLatitude);
		return new LatLng(Math.toDegrees(Math.asin(sinLatitude)),
				Math.toDegrees(fromLonRadians + dLon));
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the
	 *            new one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		// Every caller in this class passes the stored fix as location and the fresh reading as
		// currentBestLocation.
		boolean isBetter = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else if (location == null) {
			// A new location is never better than no location
			isBetter = false;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is 120000 ms, so a fix taken three minutes later (timeDelta 180000) wins
			// outright and one taken three minutes earlier loses.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				isBetter = true;
			} else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must
				// be worse
				isBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// Accuracy is a radius in meters, so smaller is better: 50 against 30 gives 20,
				// less accurate but within the 200 limit.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					// A newer but less accurate fix wins only from the same provider and with no
					// more than 200 m of extra error.
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Android allows an Activity to handle configuration changes without
	 * restarting the Activity. This code keeps the screen in portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		if (mTask != null) {
			// Cancelling stops the pending search's onPostExecute from running on the closing
			// screen; true also interrupts the worker thread.
			mTask.cancel(true);
		}
		super.onBackPressed();
	}

	/**
	 * Runs on each spinner selection: saves the index, parses the radius again and redraws.
	 */
	private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// Old markers go at once; the search started by refreshMap adds the new ones.
			map.clear();
		
			try {

				mMaxDistance = Double.valueOf(parent.getItemAtPosition(pos)
						.toString());

				
				// Saved only when the text parses, since the exception skips these lines; an item
				// that is not a number keeps the previous saved index and uses 5.
				mPos = pos;
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("distance", String.valueOf(mPos));
				edit.commit();

			} catch (NumberFormatException e) {
				mMaxDistance = 5;
			}
			refreshMap();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Searches by the saved postal code and radius on a background thread, then redraws markers on
	 * the UI thread.
	 */
	private class GetNearbyLocationsPostalCode extends
			AsyncTask<Location, Void, Object> {

		List<Store> mLocations = null;

		public GetNearbyLocationsPostalCode() {
		}

		@Override
		protected Object doInBackground(Location... params) {
			// Null on success, the caught exception on failure; the list itself travels in
			// mLocations.
			Object error = null;
			try {
				mLocations = AppUtil.sPxAPI.nearbyLocationsForPostalCode(
						LocationsMap.this, postal_Code, mMaxDistance, null,
						mLocationStoreGroupCode);
			} catch (Exception e) {
				error = e;
			}

			return error;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A failure keeps the old markers and shows a message built by AppUtil.mapError from
			// the exception text.
			if (result instanceof Exception) {
				Toast.makeText(
						LocationsMap.this,
						AppUtil.mapError(LocationsMap.this,
								((Exception) result).getMessage()),
						Toast.LENGTH_SHORT).show();
			} else {
				map.clear();
				// An empty or null result leaves the map cleared and mStoreLocs unchanged.
				if (mLocations != null && mLocations.size() != 0) {
					mStoreLocs = mLocations;
					for (Store location : mLocations) {
						Address address = location.getAddress();
						// The snippet is the first address line, a newline only if that line added
						// text, then "city, state postal-code".
						StringBuilder builder = new StringBuilder();
						if (builder.length() > 0) {
							builder.append('\n');
						}
						builder.append(address.getAddress1());
						if (builder.length() > 0) {
							builder.append('\n');
						}
						builder.append(address.getCity()).append(", ")
								.append(address.getStateProvince()).append(" ")
								.append(address.getPostalCode());
						map.addMarker(new MarkerOptions()
								.position(
										new LatLng(location.getLatitude(),
												location.getLongitude()))
								.title(location.getName().toString())
								.snippet(builder.toString()));
					}
				}
			}
		}
	}

	/**
	 * Same flow as GetNearbyLocationsPostalCode, but the search is around the latitude and
	 * longitude of the location given to the constructor.
	 */
	private class GetNearbyLocations extends
			AsyncTask<Location, Void, Object> {

		List<Store> mLocations = null;
		private final Location mLocation;

		public GetNearbyLocations(Location location) {
			// Kept here, so a later reassignment of mCurrentLocation does not change a search
			// already running.
			mLocation = location;
		}

		@Override
		protected Object doInBackground(Location... params) {
			Object error = null;
			try {
				mLocations = AppUtil.sPxAPI.nearbyLocations(LocationsMap.this,
						mLocation.getLatitude(), mLocation.getLongitude(),
						mMaxDistance, null, mLocationStoreGroupCode);
			} catch (Exception e) {
				error = e;
			}

			return error;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result instanceof Exception) {
				Toast.makeText(
						LocationsMap.this,
						AppUtil.mapError(LocationsMap.this,
								((Exception) result).getMessage()),
						Toast.LENGTH_SHORT).show();
			} else {
				// Cleared only on success, as in the postal-code task.
				map.clear();

				if (mLocations != null && mLocations.size() != 0) {
					mStoreLocs = mLocations;
					for (Store location : mLocations) {
						Address address = location.getAddress();
						StringBuilder builder = new StringBuilder();
						if (builder.length() > 0) {
							builder.append('\n');
						}
						builder.append(address.getAddress1());
						if (builder.length() > 0) {
							builder.append('\n');
						}
						builder.append(address.getCity()).append(", ")
								.append(address.getStateProvince()).append(" ")
								.append(address.getPostalCode());
						map.addMarker(new MarkerOptions()
								.position(
										new LatLng(location.getLatitude(),
												location.getLongitude()))
								.title(location.getName().toString())
								.snippet(builder.toString()));

					}
				}

			}
		}
	}
}
