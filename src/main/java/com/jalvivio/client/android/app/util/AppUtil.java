package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.PxAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.activity.EmbeddedBrowser;
import com.jalvivio.client.android.app.activity.LocationsDetails;
import com.jalvivio.client.android.app.activity.LocationsList;
import com.jalvivio.client.android.app.activity.LocationsMap;
import com.jalvivio.client.android.app.activity.SocialLogin;
import com.jalvivio.client.android.app.activity.URLValidation;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the screens share: the API object, the app's preferences, the form helpers that work on
 * fields by name (the comma-separated field lists of the string resources name views by id),
 * error texts, connectivity, locations, the bottom tab bar and push registration.
 */
public class AppUtil {

	private static final String TAG = AppUtil.class.getSimpleName();

	/** The one API object the screens talk to the server through. */
	public static JalvivioAPI sPxAPI;

	/**
	 * The screen the QR screen's account tab returns to: 0 Balance, 1 EditAccount,
	 * 2 RechargeActivity, 3 LocationSettings.
	 */
	public static int PREF = 0;

	/** A fix older than this is not used as the device's position. */
	private static final long LOCATION_MAX_AGE_MS = 10 * 60 * 1000;

	private static final String PREF_LAST_LAT = "my_last_location_lat";
	private static final String PREF_LAST_LNG = "my_last_location_lng";
	private static final String PREF_LAST_TIME = "my_last_location_time";
	private static final String PREF_REGISTRATION_ID = "registration_id";

	public static JalvivioAPI makeJalvivioAPI(Context context) {
		return new PxAPI(context);
	}

	// ------------------------------------------------------------------ preferences

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Saves the value under the key; a null value removes the key, so it reads back as null.
	 */
	public static void saveStringToPrefs(Context context, String key, String value) {
		if (value == null) {
			prefs(context).edit().remove(key).commit();
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	/**
	 * The value saved under the key, or null when there is none.
	 */
	public static String getStringToPrefs(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveIntegerToPrefs(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * Saves a time in milliseconds since the epoch.
	 */
	public static void saveDateToPrefs(Context context, String key, long time) {
		prefs(context).edit().putLong(key, time).commit();
	}

	/**
	 * The time saved under the key in milliseconds since the epoch, or 0 when there is none.
	 */
	public static long getDateToPrefs(Context context, String key) {
		return prefs(context).getLong(key, 0);
	}

	// ------------------------------------------------------------------ connectivity and dialogs

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void notConnectedToast(Context context) {
		Toast.makeText(context, R.string.not_connected_message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Makes, but does not show, a spinning progress dialog for the task; cancelling the dialog
	 * cancels the task.
	 */
	public static ProgressDialog showProgressDialog(Context context, int titleId, int messageId, final AsyncTask<?, ?, ?> task) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(titleId);
		dialog.setMessage(context.getString(messageId));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				task.cancel(true);
			}
		});
		return dialog;
	}

	// ------------------------------------------------------------------ error texts

	/**
	 * The user text for a server error message "code: text": the text after the code (a message
	 * with no code is shown whole).
	 */
	public static String mapError(Context context, String message) {
		if (message == null || message.trim().length() == 0) {
			return context.getString(R.string.error_unknown);
		}
		return message.substring(message.indexOf(": ") + 1).trim();
	}

	public static String formatUniquenessError(Context context, String field) {
		return context.getString(R.string.uniqueness_error_format, fieldLabel(context, field));
	}

	public static String editformatUniquenessError(Context context, String field) {
		return context.getString(R.string.edit_uniqueness_error_format, fieldLabel(context, field));
	}

	public static String formatInvalidInputsError(Context context, Map<String, String> errorsByField) {
		return invalidInputsText(context.getString(R.string.invalid_inputs_error_header), context, errorsByField);
	}

	public static String editformatInvalidInputsError(Context context, Map<String, String> errorsByField) {
		return invalidInputsText(context.getString(R.string.edit_invalid_inputs_error_header), context, errorsByField);
	}

	/**
	 * The header, then one "label: error" line per field.
	 */
	private static String invalidInputsText(String header, Context context, Map<String, String> errorsByField) {
		StringBuilder sb = new StringBuilder(header);
		if (errorsByField != null) {
			for (Map.Entry<String, String> e : errorsByField.entrySet()) {
				sb.append("\n").append(fieldLabel(context, e.getKey()));
				if (e.getValue() != null && e.getValue().length() > 0) {
					sb.append(": ").append(e.getValue());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The display name of a form field: the string resource "field_" + name, or the name itself.
	 */
	private static String fieldLabel(Context context, String field) {
		if (field == null) {
			return "";
		}
		int id = context.getResources().getIdentifier("field_" + field, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : field;
	}

	// ------------------------------------------------------------------ form fields by name

	/**
	 * The names of a comma-separated field list, trimmed, blanks left out.
	 */
	private static List<String> fieldNames(String list) {
		List<String> names = new ArrayList<String>();
		if (list != null) {
			for (String name : list.split(",")) {
				if (name.trim().length() > 0) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	/**
	 * The view whose id has the field's name, or null when the screen has none.
	 */
	private static View fieldView(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	/**
	 * The custom questions and the favourite store have no view by their names; the screens
	 * check them themselves.
	 */
	private static boolean isCheckedByScreen(String name) {
		return name.matches("(?i)custom[1-6]") || name.equals("favoriteStore");
	}

	/**
	 * Fills the spinner with a prompt entry made of the label, followed by the entries of the
	 * array; position 0 then means that nothing is chosen.
	 */
	public static void addDummyFirstEntryToSpinner(Activity activity, int spinnerId, int labelId, int arrayId) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		adapter.add(activity.getString(R.string.spinner_first_item_prefix).trim() + activity.getString(labelId)
				+ activity.getString(R.string.spinner_first_item_suffix));
		adapter.addAll(Arrays.asList(activity.getResources().getStringArray(arrayId)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * The chosen entry of a spinner filled by addDummyFirstEntryToSpinner, or null while the
	 * prompt (or nothing) is selected.
	 */
	public static String getSpinnerEntryWithDummyFirstEntry(Activity activity, int spinnerId) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		if (spinner == null || spinner.getSelectedItemPosition() <= 0) {
			return null;
		}
		return spinner.getSelectedItem().toString();
	}

	/**
	 * The trimmed text of the field, or null when it is blank or the screen has no such field.
	 */
	public static String getEditTextValue(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		if (view == null) {
			return null;
		}
		String text = view.getText().toString().trim();
		return text.length() == 0 ? null : text;
	}

	/**
	 * The number in a phone field without the formatting added while typing (digits, and '+'
	 * and the dial characters), or null when it is blank.
	 */
	public static String getPhoneValue(Activity activity, int id) {
		String text = getEditTextValue(activity, id);
		if (text == null) {
			return null;
		}
		String number = PhoneNumberUtils.stripSeparators(text);
		return number.length() == 0 ? null : number;
	}

	/**
	 * Shows the fields named in the comma-separated list of the string resource. Required fields
	 * get a " *" after their hint.
	 */
	public static void displayFields(Activity activity, int fieldsId, boolean required) {
		for (String name : fieldNames(activity.getString(fieldsId))) {
			showField(activity, name, required);
		}
	}

	/**
	 * Shows the named fields; a null list shows none.
	 */
	public static void displayFields(Activity activity, List<String> fields) {
		if (fields != null) {
			for (String name : fields) {
				showField(activity, name.trim(), false);
			}
		}
	}

	/**
	 * Makes the view of the field visible, and its wrapper too when the wrapper is hidden.
	 */
	private static void showField(Activity activity, String name, boolean required) {
		View view = fieldView(activity, name);
		if (view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);
		if (view.getParent() instanceof View && ((View) view.getParent()).getVisibility() == View.GONE) {
			((View) view.getParent()).setVisibility(View.VISIBLE);
		}
		if (required && view instanceof TextView) {
			CharSequence hint = ((TextView) view).getHint();
			if (hint != null && hint.length() > 0 && !hint.toString().endsWith("*")) {
				((TextView) view).setHint(hint + " *");
			}
		}
	}

	/**
	 * Makes the named fields read-only; a null list changes none.
	 */
	public static void displayImmutableFields(Activity activity, List<String> fields) {
		if (fields != null) {
			for (String name : fields) {
				View view = fieldView(activity, name.trim());
				if (view != null) {
					view.setEnabled(false);
					view.setFocusable(false);
				}
			}
		}
	}

	/**
	 * Puts the children of the layout in the order of the comma-separated list of the string
	 * resource; children the list does not name follow in their old order. A field named in
	 * wrapperFields is moved with its wrapper (its parent view). Fields that are not children of
	 * the layout are left where they are.
	 */
	public static void orderFields(Activity activity, int orderId, int layoutId, List<String> wrapperFields) {
		ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
		List<View> ordered = new ArrayList<View>();
		for (String name : fieldNames(activity.getString(orderId))) {
			View view = fieldView(activity, name);
			if (view != null && wrapperFields != null && wrapperFields.contains(name)) {
				view = (View) view.getParent();
			}
			if (view != null && view.getParent() == layout && !ordered.contains(view)) {
				ordered.add(view);
			}
		}
		for (int i = 0; i < ordered.size(); i++) {
			layout.removeView(ordered.get(i));
			layout.addView(ordered.get(i), i);
		}
	}

	/**
	 * The display names of the fields of the required-fields resource that have no value. The
	 * list can be added to. Custom questions and the favourite store are left to the screen.
	 */
	public static List<String> requiredFields(Activity activity, int requiredId, Map<String, DatePickerHelper> dates,
			Map<String, CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones) {
		List<String> empty = new ArrayList<String>();
		for (String name : fieldNames(activity.getString(requiredId))) {
			if (isCheckedByScreen(name) || fieldView(activity, name) == null) {
				continue;
			}
			if (!hasValue(activity, name, dates, checkboxes, spinners, phones)) {
				empty.add(fieldLabel(activity, name));
			}
		}
		return empty;
	}

	/**
	 * The names of the fields of the unique-fields resource that have a value, i.e. the fields
	 * whose values the server must find unused by other guests.
	 */
	public static List<String> uniqueFields(Activity activity, int uniqueId, Map<String, DatePickerHelper> dates,
			Map<String, CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones) {
		List<String> unique = new ArrayList<String>();
		for (String name : fieldNames(activity.getString(uniqueId))) {
			if (isCheckedByScreen(name) || fieldView(activity, name) == null) {
				continue;
			}
			if (hasValue(activity, name, dates, checkboxes, spinners, phones)) {
				unique.add(name);
			}
		}
		return unique;
	}

	/**
	 * Whether the field has a value: a picked or typed date, a checked box, a chosen spinner
	 * entry, a phone number, or text.
	 */
	private static boolean hasValue(Activity activity, String name, Map<String, DatePickerHelper> dates,
			Map<String, CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones) {
		View view = fieldView(activity, name);
		if (dates != null && dates.containsKey(name)) {
			return dates.get(name).asDate() != null || getEditTextValue(activity, view.getId()) != null;
		}
		if (checkboxes != null && checkboxes.containsKey(name)) {
			return checkboxes.get(name).getValue();
		}
		if (spinners != null && spinners.contains(name)) {
			return getSpinnerEntryWithDummyFirstEntry(activity, view.getId()) != null;
		}
		if (phones != null && phones.contains(name)) {
			return getPhoneValue(activity, view.getId()) != null;
		}
		if (view instanceof Spinner) {
			return getSpinnerEntryWithDummyFirstEntry(activity, view.getId()) != null;
		}
		if (view instanceof CheckBox) {
			return ((CheckBox) view).isChecked();
		}
		if (view instanceof TextView) {
			return getEditTextValue(activity, view.getId()) != null;
		}
		return false;
	}

	// ------------------------------------------------------------------ locations

	/**
	 * The store group the location screens search, from R.string.location_store_group_code; null
	 * (every store) when it is blank.
	 */
	public static String getLocationStoreGroupCode(Context context) {
		String code = context.getString(R.string.location_store_group_code).trim();
		return code.length() == 0 ? null : code;
	}

	/**
	 * Remembers a fix of the device as its last known position.
	 */
	public static void updateMyLocation(Context context, double latitude, double longitude) {
		prefs(context).edit()
				.putString(PREF_LAST_LAT, Double.toString(latitude))
				.putString(PREF_LAST_LNG, Double.toString(longitude))
				.putLong(PREF_LAST_TIME, System.currentTimeMillis())
				.commit();
	}

	/**
	 * The position last given to updateMyLocation, or null when there is none or it is too old.
	 */
	public static Location getMyLastLocation(Context context) {
		SharedPreferences p = prefs(context);
		if (!p.contains(PREF_LAST_LAT) || !p.contains(PREF_LAST_LNG)) {
			return null;
		}
		Location location = new Location("saved");
		location.setLatitude(Double.parseDouble(p.getString(PREF_LAST_LAT, null)));
		location.setLongitude(Double.parseDouble(p.getString(PREF_LAST_LNG, null)));
		location.setTime(p.getLong(PREF_LAST_TIME, 0));
		return locationTooOld(location) ? null : location;
	}

	/**
	 * The newest of the remembered position and the last known fixes of the location providers
	 * (the more accurate one when two are as new), or null when there is none.
	 */
	public static Location getBestLocation(Context context, LocationManager locationManager) {
		Location best = getMyLastLocation(context);
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			if (best == null || l.getTime() > best.getTime()
					|| (l.getTime() == best.getTime() && l.hasAccuracy() && (!best.hasAccuracy() || l.getAccuracy() < best.getAccuracy()))) {
				best = l;
			}
		}
		return best;
	}

	/**
	 * True when there is no fix or it is older than ten minutes.
	 */
	public static boolean locationTooOld(Location location) {
		return location == null || System.currentTimeMillis() - location.getTime() > LOCATION_MAX_AGE_MS;
	}

	/**
	 * A distance in miles with one decimal, e.g. "2.4 mi"; empty when unknown.
	 */
	public static String formatDistance(Double distance) {
		return distance == null ? "" : String.format(Locale.US, "%.1f mi", distance);
	}

	/**
	 * A ten-digit number as "(555) 123-4567", an eleven-digit one starting with 1 as
	 * "1 (555) 123-4567"; any other number as given.
	 */
	public static String formatPhone(String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() == 11 && digits.startsWith("1")) {
			return "1 " + formatPhone(digits.substring(1));
		}
		if (digits.length() == 10) {
			return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
		}
		return phone.trim();
	}

	/**
	 * The store as lines of text: its name (when includeName), street lines, "city, state postal
	 * code", the phone as formatPhone gives it, and the short card number for check-in when there
	 * is one.
	 */
	public static String formatLocationInformation(Context context, Store store, String shortCardNumber, boolean includeName) {
		List<String> lines = new ArrayList<String>();
		if (includeName && !isBlank(store.getName())) {
			lines.add(store.getName().trim());
		}
		Address address = store.getAddress();
		if (address != null) {
			if (!isBlank(address.getAddress1())) {
				lines.add(address.getAddress1().trim());
			}
			if (!isBlank(address.getAddress2())) {
				lines.add(address.getAddress2().trim());
			}
			StringBuilder cityLine = new StringBuilder();
			if (!isBlank(address.getCity())) {
				cityLine.append(address.getCity().trim());
			}
			if (!isBlank(address.getStateProvince())) {
				cityLine.append(cityLine.length() > 0 ? ", " : "").append(address.getStateProvince().trim());
			}
			if (!isBlank(address.getPostalCode())) {
				cityLine.append(cityLine.length() > 0 ? " " : "").append(address.getPostalCode().trim());
			}
			if (cityLine.length() > 0) {
				lines.add(cityLine.toString());
			}
			if (!isBlank(address.getPhone())) {
				lines.add(formatPhone(address.getPhone()));
			}
		}
		if (!isBlank(shortCardNumber)) {
			lines.add(context.getString(R.string.location_short_card_number_format, shortCardNumber));
		}
		return TextUtils.join("\n", lines);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	// ------------------------------------------------------------------ bottom tab bar

	/**
	 * The tab bar of the screens a signed-out user reaches from the sign-in screen (tab code "2"
	 * AddCard, "3" Enroll, "4" ResetPassword): puts the R.layout.bottombar bar into the container
	 * when it holds none, and wires it: home goes back to sign-in, locations to the last locations
	 * screen, the browser tab (when enabled) to the embedded browser; there is no account tab.
	 */
	public static void tab_UI(final Activity activity, String tabCode, int containerId) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		if (container.findViewById(R.id.bottombar) == null) {
			LayoutInflater.from(activity).inflate(R.layout.bottombar, container, true);
		}
		Log.d(TAG, "tab bar of screen " + tabCode);

		container.findViewById(R.id.locationbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, lastLocationsScreen(activity)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		View browser = container.findViewById(R.id.embeddedbrowserbtn);
		if (activity.getResources().getBoolean(R.bool.embedded_browser_enabled)) {
			browser.setVisibility(View.VISIBLE);
			browser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (new URLValidation(activity).validateUrl()) {
						activity.startActivity(new Intent(activity, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		} else {
			browser.setVisibility(View.GONE);
		}
		tab_Preferences(activity, false);
	}

	/**
	 * Wires the home tab to the sign-in screen and hides the account tab. Every caller passes
	 * false for signedIn.
	 */
	public static void tab_Preferences(final Activity activity, boolean signedIn) {
		activity.findViewById(R.id.homebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, SocialLogin.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		activity.findViewById(R.id.accountbtn).setVisibility(View.GONE);
	}

	/**
	 * The locations screen last shown, as the "locations_tab" preference names it: "2" the map,
	 * "3" the details, else the list.
	 */
	private static Class<?> lastLocationsScreen(Context context) {
		String tab = getStringToPrefs(context, "locations_tab");
		if ("2".equals(tab)) {
			return LocationsMap.class;
		} else if ("3".equals(tab)) {
			return LocationsDetails.class;
		}
		return LocationsList.class;
	}

	// ------------------------------------------------------------------ push

	/**
	 * Registers the device for push messages in the background, once: the registration id is
	 * kept in the preferences under "registration_id".
	 */
	public static void registerBackground(final Context context) {
		if (getStringToPrefs(context, PREF_REGISTRATION_ID) != null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
					saveStringToPrefs(context, PREF_REGISTRATION_ID, registrationId);
				} catch (IOException e) {
					Log.e(TAG + ".registerBackground", e.getMessage(), e);
				}
			}
		}).start();
	}
}
