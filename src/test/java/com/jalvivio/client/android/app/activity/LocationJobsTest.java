/*
 * Drives the location screens with Robolectric: each test places the device with a simulated GPS
 * fix, opens screens the way a user reaches them, and follows the intents they start. Screen
 * AsyncTasks are queued in tasks rather than run at once, and the waitUntil override drains that
 * queue on every poll. Static state in AppUtil, DrawerActivity and geofencing is reset before and
 * after every test so results do not carry over. The settings tests also stop the LocationSettings
 * polling timer in the teardown.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ScreenTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The locations list, the map, a store's details with check-in, and the location
 * settings with geofencing, driven through the screens against the server replacement.
 */
public class LocationJobsTest extends ScreenTestBase {
	/** Where the device is: the Market Street store (S001), inside region R-S001. */
	private static final double MARKET_LAT = 37.7890, MARKET_LNG = -122.4010;

	/**
	 * Reached through the Robolectric shadow to fake fixes, enable or disable GPS, and inspect the
	 * open location requests.
	 */
	private LocationManager locationManager;
	/**
	 * Set only by the settings tests, so that stopPolling can stop that screen's timer.
	 */
	private LocationSettings settings;
	/**
	 * FIFO queue of AsyncTask work captured by the overridden executor; nothing in it runs until
	 * waitUntil drains it.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	@Before
	public void resetStatics() {
		// The screens' AsyncTasks wait until the test waits, then run one after the other, so
		// tasks a screen starts together overlap as they do on a device.
		tasks.clear();
		// Each task is only added to the queue here, so a screen that starts two loads has both
		// pending at once, and the test decides when they run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Static state survives between tests in one JVM, so it is reset here and again after each
		// test.
		AppUtil.PREF = 0;
		DrawerActivity.currentPosition = -1;
		// Runs startGeofence on a Geofencing built with false, so each test begins from the state
		// that call leaves; the same call runs again after the test.
		new Geofencing(context, false).startGeofence();
	}

	@After
	public void stopPolling() {
		// Null in every test that never opens LocationSettings.
		if (settings != null) {
			// Otherwise the screen's timer could keep writing preferences while later tests run.
			settings.stopTimerTask();
		}
		new Geofencing(context, false).startGeofence();
		AppUtil.PREF = 0;
		DrawerActivity.currentPosition = -1;
	}

	// ------------------------------------------------------------------ helpers

	/** Before each look at the screens, runs the background tasks they started until none is left. */
	@Override
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The base class calls this block on each poll, so pending background work is run before
		// every check of the condition.
		super.waitUntil(() -> {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Handles main-thread messages first, which may queue more tasks.
			looper.idle();
			while (!tasks.isEmpty()) {
				// Runs tasks one by one in the order they were queued. The looper idles after each
				// one, so its results reach the screen before the next task starts. Tasks queued
				// during the loop are run too.
				tasks.remove(0).run();
				looper.idle();
			}
			// Evaluated only once the queue is empty.
			return condition.call();
		});
	}

	private void deviceAt(double lat, double lng) {
		// Accuracy 10 m and the current time give the screens a fresh, precise fix.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// The shadow delivers the fix to the listeners registered with the location manager.
		shadowOf(locationManager).simulateLocation(l);
	}

	/**
	 * The settings screen reacts to this provider state, as the polling test shows.
	 */
	private void gps(boolean on) {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Starts the activity that the screen just asked for, as the system would. */
	private <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		// Takes the intent off the activity's queue, so each started screen can be followed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup creates, starts and resumes the new screen with the same intent it was started
		// with.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The rows of the list as "name | distance". */
	private static List<String> rows(LocationsList list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) list.getListAdapter().getItem(i);
			rows.add(row.get("NAME") + " | " + row.get("DISTANCE"));
		}
		return rows;
	}

	private void assertRows(LocationsList list, String... expected) throws Exception {
		// settle runs before the rows are read. With no expected values, the assertion checks that
		// the list is empty.
		settle();
		assertEquals(Arrays.asList(expected), rows(list));
	}

	private void searchZip(LocationsList list, String zip) {
		EditText field = (EditText) list.findViewById(R.id.ed_Search);
		field.requestFocus();
		// The text is passed as given, spaces included, so tests can check how the screen trims
		// it.
		field.setText(zip);
		// Fires the keyboard's search action, which the screen handles as a search request.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The locations tab where the user finds it: on the sign-in screen, or on Balance once signed in. */
	private LocationsList openList() throws Exception {
		// The locations button sits on Balance when signed in and on SocialLogin otherwise. Both
		// paths go through the same locationbtn id.
		boolean signedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		Class<? extends Activity> screen = signedIn ? Balance.class : SocialLogin.class;
		Activity start = Robolectric.buildActivity(screen).setup().get();
		start.findViewById(R.id.locationbtn).performClick();
		return follow(start, LocationsList.class);
	}

	private static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
		// The map fragment with id map supplies the GoogleMap whose markers are checked.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		// Titles keep the order of getMarkers, which the map tests compare with the list order.
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	private LocationsDetails openDetailsOfRow(int row) throws Exception {
		LocationsList list = openList();
		settle();
		// settle runs first, so the row index refers to the loaded rows.
		shadowOf(list.getListView()).performItemClick(row);
		return follow(list, LocationsDetails.class);
	}

	private String dialogText(int id) {
		// Reads a view of the latest custom dialog, such as the check-in result's title or detail.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private String messagesOfAlice() throws Exception {
		// The messages are searched as one string, as the geofencing test does with "Welcome to
		// Oakland".
		return AppUtil.sPxAPI.getMyMessages(context, "alice").toString();
	}

	// ------------------------------------------------------------------ 16. locations list

	@Test
	public void listShowsNearbyStoresFiltersSearchesByZipAndOpensDetails() throws Exception {
		// A fix at the Market Street store puts that store first, at 0.0 mi.
		deviceAt(MARKET_LAT, MARKET_LNG);
		LocationsList list = openList();
		assertRows(list, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi");

		((Spinner) list.findViewById(R.id.distance_list)).setSelection(1); // 10 miles
		// At 10 miles, Oakland at 7.2 mi joins the three nearer stores, which keep their order by
		// distance.
		assertRows(list, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi",
				"Jalvivio Oakland | 7.2 mi");

		// The trailing space checks that the code is trimmed: "94607" is what gets saved.
		// Distances are now measured from that ZIP code.
		searchZip(list, "94607 ");
		assertRows(list, "Jalvivio Oakland | 0.9 mi", "Jalvivio Market Street | 6.3 mi", "Jalvivio Mission | 7.6 mi");
		assertEquals("94607", AppUtil.getStringToPrefs(context, "postal_Code"));

		// Row 0 is Oakland (S004), the nearest store to 94607. The screen records "list" as where
		// the details were opened from.
		shadowOf(list.getListView()).performItemClick(0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("S004", ((Store) details.getSerializableExtra("store")).getCode());
		assertEquals("list", AppUtil.getStringToPrefs(context, "activity"));

		// Cancel returns to the device position, keeps the 10-mile radius, and empties both the
		// field and the saved postal code.
		list.findViewById(R.id.btn_cancel).performClick();
		assertRows(list, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi",
				"Jalvivio Oakland | 7.2 mi");
		assertEquals("", ((EditText) list.findViewById(R.id.ed_Search)).getText().toString());
		assertEquals("", AppUtil.getStringToPrefs(context, "postal_Code"));
	}

	@Test
	public void zipSearchEmptyUnknownAndStorelessCodes() throws Exception {
		deviceAt(MARKET_LAT, MARKET_LNG);
		LocationsList list = openList();
		settle();

		// A blank entry is rejected with an alert before any lookup.
		searchZip(list, "  ");
		assertEquals("Zip/Postal code cannot be empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		searchZip(list, "99999");
		// The lookup runs as a queued task, so its alert appears only after settle.
		settle();
		assertEquals("Error:Invalid zipcode or unrecognized postal code",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A known code with no store in range leaves the list empty and shows the no-results
		// layout instead.
		searchZip(list, "10001");
		assertRows(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_zipcode_location_lay).getVisibility());
	}

	@Test
	public void zipRowOpensDetailsWhenTheDeviceHasNoPosition() throws Exception {
		// No fix is simulated here, so the ZIP code is the only position the list has.
		LocationsList list = openList();
		searchZip(list, "94607");
		assertRows(list, "Jalvivio Oakland | 0.9 mi");
		list.findViewById(R.id.ed_cancel).performClick(); // the clear icon keeps the rows
		shadowOf(list.getListView()).performItemClick(0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals("S004", ((Store) details.getSerializableExtra("store")).getCode());
		// Without a device position the details intent carries no last-location extras.
		assertFalse(details.hasExtra("last_location_lat"));
	}

	@Test
	public void listFillsOnceWhenTheFixArrivesLateAndOnEveryReturn() throws Exception {
		LocationsList list = openList();
		settle();
		// With no fix yet, no store can be at 0.0 mi.
		assertFalse(rows(list).contains("Jalvivio Market Street | 0.0 mi"));

		// The first fix arrives after the screen opened: the list shows the stores around it.
		deviceAt(MARKET_LAT, MARKET_LNG);
		// The late fix fills the list, and each store appears only once.
		assertRows(list, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi");

		// Opening the list again (its distance saved) loads twice at once: each store shows once.
		LocationsList again = Robolectric.buildActivity(LocationsList.class).setup().get();
		settle();
		// Reopening with a saved distance must still show each store once, even though two loads
		// overlap in the queue.
		assertRows(again, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi");
	}

	// ------------------------------------------------------------------ 17. locations map

	@Test
	public void mapMarksTheStoresNearTheSavedZipAndOpensDetails() throws Exception {
		deviceAt(MARKET_LAT, MARKET_LNG);
		LocationsList list = openList();
		settle();
		searchZip(list, "94122");
		// The 94122 code makes Inner Sunset nearest, at 0.8 mi.
		assertRows(list, "Jalvivio Inner Sunset | 0.8 mi", "Jalvivio Mission | 3.8 mi", "Jalvivio Market Street | 5.0 mi");

		list.findViewById(R.id.mapbtn).performClick();
		LocationsMap map = follow(list, LocationsMap.class);
		GoogleMap google = mapOf(map);
		settle();
		// Markers follow the list order, and each snippet holds the store's address lines.
		assertEquals(Arrays.asList("Jalvivio Inner Sunset", "Jalvivio Mission", "Jalvivio Market Street"), titles(google));
		assertEquals("900 Irving Street\nSan Francisco, CA 94122", google.getMarkers().get(0).getSnippet());

		// Marker 1 is Mission (S002). Its info window opens the details, with "map" recorded as
		// the origin.
		google.performInfoWindowClick(google.getMarkers().get(1));
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("S002", ((Store) details.getSerializableExtra("store")).getCode());
		assertEquals("map", AppUtil.getStringToPrefs(context, "activity"));
	}

	@Test
	public void mapDropsTheZipThatTheListCleared() throws Exception {
		// The API is built directly because no sign-in screen is opened in this test.
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(context);
		deviceAt(MARKET_LAT, MARKET_LNG);
		// A controller is kept so that the list's lifecycle can be driven by hand alongside the
		// map's.
		ActivityController<LocationsList> list = Robolectric.buildActivity(LocationsList.class).setup();
		searchZip(list.get(), "94122");
		settle();
		list.get().findViewById(R.id.mapbtn).performClick();
		Intent toMap = shadowOf(list.get()).getNextStartedActivity();
		// The list pauses as it would when the map comes to the front.
		list.pause();
		ActivityController<LocationsMap> map = Robolectric.buildActivity(LocationsMap.class, toMap).setup();
		settle();
		assertEquals("Jalvivio Inner Sunset", titles(mapOf(map.get())).get(0));

		// back on the list (the map stays behind it), the ZIP is cleared with the clear icon
		map.pause();
		list.resume();
		list.get().findViewById(R.id.ed_cancel).performClick();
		// A pause and resume makes the list reload, now without the ZIP code.
		list.pause().resume();
		assertRows(list.get(), "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi");
		list.pause();
		// Resuming the map must reload its markers around the device, not around the cleared ZIP
		// code.
		map.resume();
		settle();
		assertEquals(Arrays.asList("Jalvivio Market Street", "Jalvivio Mission", "Jalvivio Inner Sunset"), titles(mapOf(map.get())));
	}

	@Test
	public void mapOpensBeforeTheListSavedADistance() throws Exception {
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(context);
		deviceAt(MARKET_LAT, MARKET_LNG);
		// No distance is saved before the map opens.
		assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("distance", null));

		LocationsMap map = Robolectric.buildActivity(LocationsMap.class).setup().get();
		GoogleMap google = mapOf(map);
		settle();
		assertEquals(Arrays.asList("Jalvivio Market Street", "Jalvivio Mission", "Jalvivio Inner Sunset"), titles(google));
		// The map itself saves "0" as the distance when none was saved.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("distance", null));
	}

	@Test
	public void mapStopsAskingForGpsFixesOnceClosed() throws Exception {
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(context);
		ActivityController<LocationsMap> map = Robolectric.buildActivity(LocationsMap.class).setup();
		// setup registers at least one GPS request. After destroy none may remain.
		assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		map.pause().stop().destroy();
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	// ------------------------------------------------------------------ 18. location details

	@Test
	public void theLocationsTabOpensTheListWhenTheDetailsHaveNoStore() throws Exception {
		// the app was started again after a store's details were shown last
		AppUtil.saveStringToPrefs(context, "locations_tab", "3");
		// With this tab value saved, the locations button opens the details screen directly,
		// carrying no store.
		deviceAt(MARKET_LAT, MARKET_LNG);
		signIn("alice", "alice123");
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		balance.findViewById(R.id.locationbtn).performClick();
		Intent tab = shadowOf(balance).getNextStartedActivity();
		assertEquals(LocationsDetails.class.getName(), tab.getComponent().getClassName());
		// Only create is run, because the screen finishes itself there and forwards to the list.
		LocationsDetails details = Robolectric.buildActivity(LocationsDetails.class, tab).create().get();
		assertTrue(details.isFinishing());
		LocationsList list = follow(details, LocationsList.class);
		assertRows(list, "Jalvivio Market Street | 0.0 mi", "Jalvivio Mission | 2.2 mi", "Jalvivio Inner Sunset | 4.3 mi");
	}

	@Test
	public void detailsShowTheStoreFireItsButtonsAndCheckIn() throws Exception {
		deviceAt(MARKET_LAT, MARKET_LNG);
		signIn("alice", "alice123");
		// Row 1 is the Mission store, 2.2 mi from the device.
		LocationsDetails details = openDetailsOfRow(1); // Mission

		TextView description = (TextView) details.findViewById(R.id.location_description_textview);
		assertEquals("Jalvivio Mission\n2200 Mission Street\nSan Francisco, CA 94110\n(415) 555-0102",
				description.getText().toString());
		Spanned text = (Spanned) description.getText();
		// Exactly one link is expected, and it must cover only the phone number.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("(415) 555-0102", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		links[0].onClick(description);
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel: URI keeps only the digits of "(415) 555-0102".
		assertEquals("tel:4155550102", dial.getDataString());

		details.findViewById(R.id.location_details_call_btn).performClick();
		assertEquals("tel:4155550102", shadowOf(details).getNextStartedActivity().getDataString());

		details.findViewById(R.id.location_details_directions_btn).performClick();
		Intent directions = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// saddr is the device fix and daddr the Mission store's coordinates.
		assertEquals("http://maps.google.com/maps?saddr=37.789,-122.401&daddr=37.7599,-122.4148", directions.getDataString());

		details.findViewById(R.id.location_details_menu_btn).performClick();
		Intent menu = shadowOf(details).getNextStartedActivity();
		// The menu button opens this URL in a browser, as the browsable category shows.
		assertEquals("http://localhost:8180/menu", menu.getDataString());
		assertTrue(menu.hasCategory(Intent.CATEGORY_BROWSABLE));

		details.findViewById(R.id.location_details_checkin_btn).performClick();
		settle();
		assertEquals("You are checked in", dialogText(R.id.result_title));
		String body = dialogText(R.id.result_detail);
		// The text joins parts with non-breaking spaces. Either 9 or 10 minutes is accepted,
		// however the remaining time is rounded.
		assertTrue(body, body.matches("Your check-in code is \\d{5}\\.\u00A0It expires in\u00A0(9|10) minutes\\."));
		// The five digits after the fixed prefix are the check-in code.
		String code = body.substring("Your check-in code is ".length(), "Your check-in code is ".length() + 5);
		// The same code is appended to the store description.
		assertTrue(description.getText().toString().endsWith("\nCheck-in code: " + code));
		ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_button).performClick();

		// A second check-in repeats the existing code rather than issuing a new one.
		details.findViewById(R.id.location_details_checkin_btn).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("You are already checked in.", dialogText(R.id.result_title));
		assertTrue(dialogText(R.id.result_detail).startsWith("Your check-in code is " + code + "."));
	}

	@Test
	public void checkInErrorsAndSignedOut() throws Exception {
		deviceAt(MARKET_LAT, MARKET_LNG);
		// Not signed in, check-in stops at a sign-in alert without calling the server.
		LocationsDetails signedOut = openDetailsOfRow(0);
		signedOut.findViewById(R.id.location_details_checkin_btn).performClick();
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops!", shadowOf(oops).getTitle());
		assertEquals("You need to sign in or register to check in to a location", shadowOf(oops).getMessage());
		oops.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A store the server does not know (closed since the list was loaded): its error shows.
		signIn("alice", "alice123");
		// The store from the signed-out screen's intent gets a code the server does not know.
		Store closed = (Store) signedOut.getIntent().getSerializableExtra("store");
		closed.setCode("S999");
		LocationsDetails details = Robolectric.buildActivity(LocationsDetails.class,
				new Intent(context, LocationsDetails.class).putExtra("store", closed)).setup().get();
		details.findViewById(R.id.location_details_checkin_btn).performClick();
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Check-in failed", dialogText(R.id.result_title));
		// The server's error code and message are shown together in the result detail.
		assertEquals("checkin.invalid_store: Unknown store S999", dialogText(R.id.result_detail));
	}

	// ------------------------------------------------------------------ 19. settings and geofencing

	@Test
	public void locationSettingsTurnGeofencingOnAndOffAndStorePushChoice() throws Exception {
		gps(true);
		signIn("alice", "alice123");
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		ListView drawer = (ListView) balance.findViewById(R.id.list_slidermenu);
		// Finds the drawer row whose text contains "Mobile". If several match, the last one wins.
		int mobile = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().contains("Mobile")) {
				mobile = i;
			}
		}
		shadowOf(drawer).performItemClick(mobile);
		settings = follow(balance, LocationSettings.class);

		CheckBox location = (CheckBox) settings.findViewById(R.id.location_setting_checkbox);
		settle();
		// The box starts checked, and both geofence layouts are visible.
		assertTrue(location.isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_geofence).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_geofencetext).getVisibility());

		// Turned off: entering the Oakland region reports nothing.
		location.performClick();
		assertFalse(location.isChecked());
		// The choice is saved as the string "false".
		assertEquals("false", AppUtil.getStringToPrefs(context, "location_geofence"));
		settle();
		// The device moves into the Oakland region while geofencing is off.
		deviceAt(37.8044, -122.2712);

		// On again: the device is inside the Oakland region, which counts as entering it, once.
		location.performClick();
		assertEquals("true", AppUtil.getStringToPrefs(context, "location_geofence"));
		// Turning the box on again counts as entering Oakland, and the welcome message appears
		// only after queued work has run.
		waitUntil(() -> messagesOfAlice().contains("Welcome to Oakland"));
		// split with -1 keeps trailing empty parts, so the part count minus one is the number of
		// occurrences, which must be exactly 1.
		assertEquals(1, messagesOfAlice().split("Welcome to Oakland", -1).length - 1);

		CheckBox push = (CheckBox) settings.findViewById(R.id.gcm_notification_checkbox);
		boolean was = push.isChecked();
		// Each click saves the opposite value, and the second click restores the original.
		push.performClick();
		assertEquals(String.valueOf(!was), AppUtil.getStringToPrefs(context, "gcm_checkbox_mode"));
		push.performClick();
		assertEquals(String.valueOf(was), AppUtil.getStringToPrefs(context, "gcm_checkbox_mode"));
	}

	@Test
	public void settingsPollGpsAgainAfterTheBoxWasTurnedOnAndOffUntilClosed() throws Exception {
		gps(true);
		signIn("alice", "alice123");
		// The controller lets the test pause, resume and destroy the screen between clicks.
		ActivityController<LocationSettings> screen = Robolectric.buildActivity(LocationSettings.class).setup();
		settings = screen.get();
		CheckBox location = (CheckBox) settings.findViewById(R.id.location_setting_checkbox);

		location.performClick(); // off: polling starts
		location.performClick(); // on
		screen.pause().resume(); // polling stops
		location.performClick(); // off: polling starts again
		// Nothing has written this preference yet.
		assertNull(AppUtil.getStringToPrefs(context, "location_service"));
		// With GPS off, the polling started by the last click writes "true".
		gps(false);
		waitUntil(() -> "true".equals(AppUtil.getStringToPrefs(context, "location_service")));

		screen.pause().stop().destroy(); // polling stops for good
		// The preference is cleared to see whether anything writes it again.
		AppUtil.saveStringToPrefs(context, "location_service", null);
		// After 1.5 s the value is still unset, showing that no polling survived destroy.
		Thread.sleep(1500);
		assertNull(AppUtil.getStringToPrefs(context, "location_service"));
	}
}
