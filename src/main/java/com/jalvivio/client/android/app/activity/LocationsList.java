/*
 * Shows a list of nearby stores, found either from the device location or from a typed ZIP/postal
 * code, and filtered by a distance chosen in a spinner. onCreate builds the UI, binds groupData to
 * a SimpleAdapter and either queries at once with a recent cached location or waits for the first
 * GPS or network fix. After that, spinner selections, the search key, the cancel button and
 * onResume each clear groupData and start an AsyncTask that refills it and records the shown
 * stores in mStores, which row taps index into. Shared state also lives in preferences: "distance"
 * holds the spinner position, "postal_Code" the search text and "store" the code of a nearby
 * store.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationsList extends ListActivity implements
		SimpleGestureFilter.SimpleGestureListener {
	/**
	 * Compared with Build.VERSION.SDK_INT using <=, so devices at this level or below get a
	 * left-aligned search field with a hint and icon, and newer ones get a centered field.
	 */
	private static final int MIN_SUPPORTED_VERSION = 11;
	/**
	 * Map keys for each list row; the adapter's from/to arrays bind NAME to location_name and
	 * DISTANCE to location_distance.
	 */
	private static final String DISTANCE = "DISTANCE";
	private static final String NAME = "NAME";

	/**
	 * Rows backing mAdapter; every refill clears it first, and the adapter shows changes only
	 * after notifyDataSetChanged is called.
	 */
	private final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

	private SimpleAdapter mAdapter;

	/**
	 * Fallback used whenever AppUtil.getMyLastLocation returns null; it is set by the location
	 * listeners or from AppUtil.getBestLocation.
	 */
	private Location lastLocation;
	Spinner spinner;

	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;
	private String mLocationStoreGroupCode;

	/**
	 * Static, so the radius survives across instances of this screen; it is 0 until the spinner
	 * listener parses a numeric item.
	 */
	private static double maxDistance;

	private LocationManager locationManager;

	/**
	 * Static toggle marking this tab as current; it is re-pressed in onPause, onResume and on each
	 * spinner selection.
	 */
	private static ToggleButton select;
	private static int mPos;

	/**
	 * Stores currently shown, in row order; onListItemClick does nothing while it is null.
	 */
	private List<Store> mStores;
	EditText ed_search;
	Button btn_cancel;

	LinearLayout search_bar_ll;
	ImageButton ed_cancel;
	private SimpleGestureFilter detector;
	SharedPreferences pref;
	TextView no_locations, no_zip_code, no_location_service;
	RelativeLayout no_zip_code_rl, no_location_rl,no_location_services_rl;
	boolean isSignedIn;
	public boolean isGPSEnabled=true;

	/**
	 * Needs locationManager to be set already, which onCreate does before calling this;
	 * requestWindowFeature must run before setContentView.
	 */
	private void initialUISetup() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locations_list);
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		ed_search = (EditText) findViewById(R.id.ed_Search);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		ed_cancel = (ImageButton) findViewById(R.id.ed_cancel);
		no_locations = (TextView) findViewById(R.id.no_locations);
		no_zip_code = (TextView) findViewById(R.id.no_zip_locations);
		no_location_service = (TextView) findViewById(R.id.no_location_service);
		search_bar_ll = (LinearLayout) findViewById(R.id.search_bar);
		no_zip_code_rl = (RelativeLayout) findViewById(R.id.no_zipcode_location_lay);
		no_location_rl = (RelativeLayout) findViewById(R.id.no_location_lay);
		no_location_services_rl = (RelativeLayout) findViewById(R.id.no_location_service_lay);
		// A blank field means no postal search is active, so the stored "postal_Code" is cleared.
		if (ed_search.getText().toString().trim().length() == 0) {
			AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", null);
		}

		Button mapBtn = (Button) this.findViewById(R.id.mapbtn);
		

		mapBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LocationsList.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		select = (ToggleButton) findViewById(R.id.locationbtn);
		select.setPressed(true);
		select.setClickable(false);

		Button embeddedBrowserBtn = (Button) this
				.findViewById(R.id.embeddedbrowserbtn);

		// The boolean resource is read as text and parsed, so only a value equal to "true",
		// ignoring case, shows the browser button.
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		Boolean isBrowserEnabled = new Boolean(isBrowser);

		if (isBrowserEnabled) {

			embeddedBrowserBtn.setVisibility(View.VISIBLE);
			embeddedBrowserBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					URLValidation urlValidator = new URLValidation(
							LocationsList.this);

					if (urlValidator.validateUrl()) {

						startActivity(new Intent(
								LocationsList.this, EmbeddedBrowser.class)
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}
		tabUI();
		// While the field has focus the spinner is disabled; only the search action or the cancel
		// button enables it again.
		ed_search.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					btn_cancel.setVisibility(View.VISIBLE);
					spinner.setEnabled(false);
					ed_search.setGravity(Gravity.LEFT);					
					
				}
			}
		});
		ed_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is shown once text exists, but deleting the text by typing does
				// not hide it; only ed_cancel or btn_cancel do.
				if (ed_search.length() > 0) {
					ed_cancel.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		ed_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ed_search.setText("");
				ed_cancel.setVisibility(View.GONE);
				ed_search.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(ed_search, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		ed_search.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {

				// Only the search key triggers a query; returning false lets the default editor
				// handling run as well.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ed_search.clearFocus();
					spinner.setEnabled(true);
					no_location_services_rl.setVisibility(View.GONE);
					groupData.clear();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
					// The trimmed text is saved even when empty, in which case the dialog below is
					// shown instead of querying.
					AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code",
							ed_search.getText().toString().trim());

					if (ed_search.getText().toString().trim().length() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LocationsList.this);
						builder.setMessage("Zip/Postal code cannot be empty");
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});
						builder.show();
					} else {

						new GetNearbyLocationsPostalCode().execute();
					}
				}

				return false;
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Restores the idle look of the search field for the device's API level before it
				// is emptied.
				if (Build.VERSION.SDK_INT <= MIN_SUPPORTED_VERSION) {
					ed_search.setGravity(Gravity.LEFT);
					ed_search.setHint("Search by ZIP");
				} else {
					ed_search.setGravity(Gravity.CENTER);
				}
				ed_search.setText("");
				ed_search.clearFocus();
				btn_cancel.setVisibility(View.GONE);
				spinner.setEnabled(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
				ed_cancel.setVisibility(View.GONE);
				no_zip_code_rl.setVisibility(View.GONE);
				AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code",
						ed_search.getText().toString().trim());
				// Prefers the stored device location, then lastLocation; if both are null,
				// GetNearbyLocations fails in the background and its result is ignored.
				Location l = AppUtil.getMyLastLocation(LocationsList.this);

				if (l == null) {
					l = lastLocation;
				}
				groupData.clear();
				mAdapter.notifyDataSetChanged();
				// With GPS off the list is left empty and the location-services message is shown
				// instead of a query.
				if(!isGPSEnabled){
					no_location_services_rl.setVisibility(View.VISIBLE);
				}
				else{
					new GetNearbyLocations(l).execute();	
				}
				
			}
		});
		
		if (!isGPSEnabled) {
			no_location_services_rl.setVisibility(View.VISIBLE);
			no_location_rl.setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT <= MIN_SUPPORTED_VERSION) {
			ed_search.setGravity(Gravity.LEFT);
			ed_search.setText("");
			ed_search.setHint("Search by ZIP");
			ed_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
		}
	}

	/**
	 * Signed-in state comes from the static AppUtil.sPxAPI; it is called again from onResume so
	 * the tab bar follows sign-in changes made on other screens.
	 */
	public void tabUI() {
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		if (isSignedIn) {
			Button accountBtn = (Button) this.findViewById(R.id.accountbtn);
			accountBtn.setVisibility(View.VISIBLE);
			accountBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocationsList.this,
							 Balance.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});
			Button homeBtn = (Button) this
					.findViewById(R.id.homebtn);
			homeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocationsList.this, Home.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});

		} else {
			// Not signed in, so tab setup is handed to AppUtil.tab_Preferences with false.
			AppUtil.tab_Preferences(LocationsList.this, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationStoreGroupCode = AppUtil
				.getLocationStoreGroupCode(LocationsList.this);

		// Restores the static API object saved by onSaveInstanceState before any code below uses
		// it.
		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
						.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
		}
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		detector = new SimpleGestureFilter(this, this);
		locationManager = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);

		// Marks the locations tab as current; onResume writes the same value again.
		AppUtil.saveStringToPrefs(this, "locations_tab", "1");

		initialUISetup();

		lastLocation = null;

		mAdapter = new SimpleAdapter(this, groupData, R.layout.location_item,
				new String[] { NAME, DISTANCE }, new int[] {
						R.id.location_name, R.id.location_distance });
		setListAdapter(mAdapter);
		// The spinner is looked up after initialUISetup, which is fine because the listeners set
		// there only use it when the user acts.
		spinner = (Spinner) findViewById(R.id.distance_list);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.distance_array,
						R.layout.distance_filter);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		lastLocation = AppUtil.getBestLocation(LocationsList.this,
				locationManager);

		// Initialize/reset location listeners
		gpsLocationListener = createListener();
		// Zero time and distance mean every fix is delivered, but the listener unregisters itself
		// on its first fix, so only one fix is used.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0L, 0f, gpsLocationListener);

		// Initialize and update list.
		if (AppUtil.locationTooOld(lastLocation)) {
			// If the last known location is too old to use, do some extra work
			lastLocation = null;
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0L, 0f, gpsLocationListener);

			// A second source for the first fix; whichever listener fires first removes both.
			networkLocationListener = createListener();
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0L, 0f,
					networkLocationListener);

			// Placeholder row shown until a fix arrives; it stays in place if that fix's query
			// fails or returns no stores.
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			curGroupMap.put(NAME,
					getString(R.string.waiting_for_location_text));
			curGroupMap.put(DISTANCE, "");
			mAdapter.notifyDataSetChanged();
		} else {
			// Feed the old value to the adapter
			List<Store> locs;
			// A recent cached location is queried right away on this thread, using the maxDistance
			// left by any earlier selection, or 0 when none has run in this process.
			try {
				locs = AppUtil.sPxAPI.nearbyLocations(LocationsList.this,
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), maxDistance, null,
						mLocationStoreGroupCode);
			} catch (Exception e) {
				// On failure no updates are needed, and onCreate stops here with the list empty.
				unregisterLocationListeners();
				return;
			}


			unregisterLocationListeners();
			if (locs != null && locs.size() != 0) {
				// mStores is not set on this path, so row taps are ignored until a later refill
				// sets it.
				fillData(locs);
			}
		}
	}

	/**
	 * Appends one row per store without notifying the adapter; callers call notifyDataSetChanged
	 * themselves. An empty or null list only triggers a notify.
	 */
	private void fillData(List<Store> locs) {

		if (locs != null && locs.size()!=0) {
			for (Store location : locs) {
				addLocation(location);
			}
		}
		else{
			mAdapter.notifyDataSetChanged();
		}
	}

	// Create the location listener; a new instance is created for every provider.
	private LocationListener createListener() {

		return new
		LocationListener() {

			// Removing both listeners first keeps later fixes from starting more queries. The
			// query runs inside the callback, and failures or empty results leave the current rows
			// untouched.
			public void
					onLocationChanged(Location location) {

				unregisterLocationListeners();
				lastLocation = location;
				AppUtil.updateMyLocation(getApplicationContext(),lastLocation.getLatitude(),lastLocation.getLongitude());
				List<Store> locs=null;
				try
				{
					locs = AppUtil.sPxAPI.nearbyLocations(
						LocationsList.this,
						lastLocation.getLatitude(), lastLocation.getLongitude(),
						maxDistance, null, mLocationStoreGroupCode);
				}catch(Exception e)
				{
					return;
				}

				
				if (locs != null && locs.size() >0) {
					groupData.clear();
					mStores=locs;
					fillData(mStores);
					mAdapter.notifyDataSetChanged();
				}
			}

 
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};

	}

	/**
	 * Row text comes from the store name and AppUtil.formatDistance of its distance.
	 */
	private void addLocation(Store location) {
		Map<String, String> curGroupMap = new HashMap<String, String>();
		groupData.add(curGroupMap);
		curGroupMap.put(NAME, location.getName());
		curGroupMap.put(DISTANCE, AppUtil.formatDistance(location.getDistance()));
	}

	/**
	 * Null checks and nulling the fields let this run repeatedly, from onPause, from onCreate and
	 * from the first fix, without removing a listener twice.
	 */
	private void unregisterLocationListeners() {
		if (locationManager != null) {
			if (gpsLocationListener != null) {
				locationManager.removeUpdates(gpsLocationListener);
				gpsLocationListener = null;
			}
			if (networkLocationListener != null) {
				locationManager.removeUpdates(networkLocationListener);
				networkLocationListener = null;
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop here and onResume does not re-register them; after resuming, the
		// list is refreshed through validateLocationServices or the spinner listener instead.
		select.setPressed(true);
		unregisterLocationListeners();
	}

	/**
	 * groupPosition indexes mStores directly, which holds because every refill that sets mStores
	 * builds the rows from that same list in order.
	 */
	public void onListItemClick(ListView parent, View v, int groupPosition,
			long id) {
		if (mStores != null) {
			Store location = mStores.get(groupPosition);
			Location l = AppUtil.getMyLastLocation(LocationsList.this);

			if (l == null) {
				l = lastLocation;
			}

			Intent intent = new Intent(this,
					LocationsDetails.class);
			Bundle extras = new Bundle();
			// With search text, the detail screen gets the store's own coordinates. Without it, it
			// gets the device location, falling back to lastLocation, or no coordinates when
			// neither is known.
			if (ed_search.getText().length() > 0) {
			} else {
				extras.putSerializable("store", location);
				if (l != null) {
					extras.putDouble("last_location_long", l.getLongitude());
					extras.putDouble("last_location_lat", l.getLatitude());
				}
			}

			// A postal search replaces any device coordinates with the store's own coordinates.
			if (ed_search.getText().length() > 0) {
				extras.putSerializable("store", location);
				extras.putDouble("last_location_long", location.getLongitude());
				extras.putDouble("last_location_lat", location.getLatitude());

			}
			intent.putExtras(extras);
			// Records that the detail screen was opened from this list.
			AppUtil.saveStringToPrefs(LocationsList.this, "activity", "list");
			startActivity(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The static API object is saved here so onCreate can restore it after the process is
		// recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
				AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks the screen to portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	public void onResume() {

		super.onResume();
		mLocationStoreGroupCode = AppUtil
				.getLocationStoreGroupCode(LocationsList.this);
		if (ed_search.getText().toString().trim().length() == 0) {
			AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", null);
		}

		// If the saved position already equals the spinner's position, setSelection will not
		// report a change, so the data is reloaded directly. Example: saved "2" with the spinner
		// at 2 reloads here; saved "3" with the spinner at 2 goes to setSelection(3), and the
		// listener reloads.
		if (pref.getString("distance", null) != null) {
			if (Integer.valueOf(pref.getString("distance", null)) == spinner
					.getSelectedItemPosition()) {
				validateLocationServices();
			}
		}

		if (pref.getString("distance", null) != null) {
			// The stored value is always String.valueOf of a position written by the spinner
			// listener, so it parses as an int.
			spinner.setSelection(Integer.valueOf((pref.getString("distance",
					null))));

		}
		select.setPressed(true);
		AppUtil.saveStringToPrefs(this, "locations_tab", "1");
		tabUI();
	}

	/**
	 * Re-reads the GPS state, empties the list and reloads it: by postal code when the field has
	 * text, otherwise by location when GPS is on, or shows the service message when GPS is off.
	 */
	private void validateLocationServices() {
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		groupData.clear();
		mAdapter.notifyDataSetChanged();
			if (isGPSEnabled) {
				no_location_services_rl.setVisibility(View.GONE);
				Location l = AppUtil
						.getMyLastLocation(LocationsList.this);
				if (l == null) {
					l = lastLocation;
				}
				// Runs a second query with the check_in_distance resource, parsed as a double, as
				// the radius; its result only updates the "store" preference.
				new GetNearByLocationDashboard(l,Double.parseDouble(getResources().getString(R.string.check_in_distance))).execute();
				try {

					if (ed_search.length() > 0) {
						no_zip_code_rl.setVisibility(View.GONE);
						new GetNearbyLocationsPostalCode().execute();
						ed_search.setSelected(false);
					} else {
						no_location_rl.setVisibility(View.VISIBLE);
						new GetNearbyLocations(l).execute();
					}
				} catch (Exception e) {

				}

			} else {
				try {

					if (ed_search.length() > 0) {
						no_zip_code_rl.setVisibility(View.GONE);
						new GetNearbyLocationsPostalCode().execute();
						ed_search.setSelected(false);
					} else {
						no_location_services_rl.setVisibility(View.VISIBLE);
						no_location_rl.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}

			}
	
	}

	/**
	 * Each selection saves the position with commit(), sets maxDistance from the item text, for
	 * example "5" becomes 5.0, and reloads. Text that does not parse keeps the previous radius.
	 */
	public class MyOnItemSelectedListener
			implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			Location l = AppUtil
					.getMyLastLocation(LocationsList.this);
			groupData.clear();
			no_zip_code_rl.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			mPos = pos;
			Editor edit = pref.edit();
			edit.putString("distance", String.valueOf(mPos));
			edit.commit();
			select.setPressed(true);
			if (l == null) {
				l = lastLocation;
			}
			
			try {
				maxDistance = Double.valueOf(parent.getItemAtPosition(pos).toString());
				} catch (NumberFormatException e) {
			}

			try {

				if (ed_search.length() > 0) {
					no_zip_code_rl.setVisibility(View.GONE);
					new GetNearbyLocationsPostalCode().execute();
					ed_search.setSelected(false);
				} else {
					// Uses the cached isGPSEnabled, which is refreshed only in initialUISetup and
					// validateLocationServices.
					if (isGPSEnabled) {
						no_location_services_rl.setVisibility(View.GONE);
						new GetNearbyLocations(l).execute();
						new GetNearByLocationDashboard(l,Double.parseDouble(getResources().getString(R.string.check_in_distance))).execute();
					}
					else{
						no_location_services_rl.setVisibility(View.VISIBLE);
					}
					
				}
			} catch (Exception e) {

			}

		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Background query within the check-in radius; on success with GPS on, the code of the first
	 * returned store is saved under "store".
	 */
	private class GetNearByLocationDashboard
	extends AsyncTask<Location, Void, Object> {
private final Location dLocation;
private final double max_distance;
List<Store> mLocations = null;

public GetNearByLocationDashboard(Location l,double check_distance) {
	dLocation = l;
	max_distance=check_distance;
}

@Override
protected Object doInBackground(Location... params) {
	try {
		mLocations = AppUtil.sPxAPI.nearbyLocations(
				LocationsList.this,
				dLocation.getLatitude(), dLocation.getLongitude(),
				max_distance, null,
				mLocationStoreGroupCode);
	} catch (Exception e) {
		// The exception is returned instead of thrown so onPostExecute, on the UI thread, can
		// check it with instanceof.
		return e;
	}
	return null;
}

@Override
protected void onPostExecute(Object result) {
	super.onPostExecute(result);
	
	if(!(result instanceof Exception)) {
		if(isGPSEnabled){
		if(mLocations!=null && mLocations.size()>0){
			
			AppUtil.saveStringToPrefs(LocationsList.this, "store",
					mLocations.get(0).getCode());
			}
		}
		
	}
	
}
}

	/**
	 * Location search off the main thread using the shared maxDistance; a null location makes the
	 * query throw, and that result leaves the UI unchanged.
	 */
	private class GetNearbyLocations
			extends AsyncTask<Location, Void, Object> {
		private final Location mLocation;
		List<Store> mLocations = null;

		public GetNearbyLocations(Location l) {
			mLocation = l;
		}

		@Override
		protected Object doInBackground(Location... params) {
			try {
				mLocations = AppUtil.sPxAPI.nearbyLocations(
						LocationsList.this, mLocation.getLatitude(),
						mLocation.getLongitude(), maxDistance, null,
								mLocationStoreGroupCode);
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (!(result instanceof Exception)) {
				// GPS may have been turned off while the query ran, so the service message
				// replaces the ZIP message.
				if(!isGPSEnabled){
					no_location_services_rl.setVisibility(View.VISIBLE);
					no_zip_code_rl.setVisibility(View.GONE);
				}
				if (mLocations != null && mLocations.size() != 0) {
					no_location_rl.setVisibility(View.GONE);
					groupData.clear();
					mStores=mLocations;
					fillData(mLocations);
						mAdapter.notifyDataSetChanged();
						
						
				} else {
					// For an empty result the no-locations message is shown, unless the
					// location-services message is already visible, in which case only that one
					// stays.
					no_location_rl.setVisibility(View.VISIBLE);
					if(no_location_services_rl.isShown()){
						no_location_rl.setVisibility(View.GONE);
					}
				}

			}
		}
	}

	/**
	 * Postal search that reads the field's text when the background work starts; it returns the
	 * list on success or the caught IOException or PxException.
	 */
	private class GetNearbyLocationsPostalCode
			extends AsyncTask<Location, Void, Object> {
		List<Store> mLocations = null;

		@Override
		protected Object doInBackground(Location... params) {
			try {
				mLocations = AppUtil.sPxAPI.nearbyLocationsForPostalCode(
						LocationsList.this, ed_search.getText().toString(),
						maxDistance, null, mLocationStoreGroupCode);
			} catch (final IOException | PxException e) {
				return e;
			}

			return mLocations;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result instanceof Exception) {
				// An exception whose text contains "invalid" is shown as a dialog; any other is
				// shown as a toast with its message.
				if (result.toString().contains(
						"invalid")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LocationsList.this);
					builder.setMessage("Error:Invalid zipcode or unrecognized postal code");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else {
					// Display error to user in toast for any other problems
					String message = ((Exception) result).getMessage();
					Toast.makeText(LocationsList.this, message, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				if (mLocations != null && mLocations.size() != 0) {
					no_location_rl.setVisibility(View.GONE);
					groupData.clear();
					mStores=mLocations;
					fillData(mLocations);
						mAdapter.notifyDataSetChanged();
						
						
				} else {
					// FOR Empty result set
					no_zip_code_rl.setVisibility(View.VISIBLE);
					// Hides the location message so only the ZIP message is visible.
					no_location_rl.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onSwipe(int direction) {
		// Swiping up hides the search bar and swiping down shows it; other directions are ignored.
		switch (direction) {
		case SimpleGestureFilter.SWIPE_UP:
			search_bar_ll.setVisibility(View.GONE);
			break;
		case SimpleGestureFilter.SWIPE_DOWN:
			search_bar_ll.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	@Override
	public void onDoubleTap() {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch goes to the gesture detector first and then to normal dispatch, so list taps
		// and buttons keep working.
		this.detector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

}
