/*
 * Shows a form where the user views and changes their profile and account details, loading the
 * current values from the server and sending edits back. On start it restores or creates the
 * shared API object, lays out the form from string resources listing required, optional, immutable
 * and ordered fields, and launches two background loaders. The store loader fills the
 * favorite-store spinner; the custom-questions loader builds extra question views, then chains a
 * user-information fetch that fills the form, which in turn chains an account fetch that selects
 * the saved favorite store. Submitting validates required fields, reads the views into user and
 * account field objects on the UI thread and saves them in a background task, starting geofencing
 * on success. The tasks share the mTask field and call runQueue when they finish so that a queued
 * task can run next.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Allows the user to update their account information. */
public class EditAccount extends DrawerActivity {

	/**
	 * Both date helpers are built in setupUI against the date EditTexts; filluserinfo sets them
	 * through their listeners and makeUserFields reads them back with asDate, so they must exist
	 * before any loading task completes.
	 */
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	/**
	 * Wraps the opt-in checkbox; getCheckBoxFields exposes it under the name "optIn" for the
	 * required and unique field checks.
	 */
	private CheckBoxHelper optInHelper;
	private boolean isSignedIn;
	/**
	 * Progress dialog for the save request only; the loading tasks keep their own dialogs in
	 * fields of the same name. EditAccountTask creates it only when null, and each of its outcomes
	 * dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgressDialog;
	private LinearLayout custQuesLayout;
	private Button button;
	/**
	 * Tasks waiting to run; runQueue takes the next one only while mTask is null.
	 */
	private WorkQueue<AsyncTask<?, ?, ?>> mQ;
	/**
	 * Task treated as the running one. Each task sets this back to null when it ends or is
	 * cancelled, and that is what lets runQueue start another.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Read once in onCreate and passed as the store group to the nearby-stores lookup when a
	 * location is known.
	 */
	private String mLocationStoreGroupCode;
	/**
	 * When the favorite store group array holds just this value, StoreInformationTask cancels
	 * itself and the favorite store spinner is never filled.
	 */
	private static final String NO_STORE_GROUP_CODE = "999";

	/**
	 * Set by StoreInformationTask; null when loading failed or returned nothing. Spinner position
	 * n (n of 1 or more) stands for element n - 1, because position 0 holds the default prompt.
	 */
	private List<Store> storeLocations = null;
	/**
	 * Set by CustomQuestionsTask; while null no custom question views are built and makeUserFields
	 * sends no custom answers.
	 */
	private EnrollmentConfig enrollConfig = null;
	/**
	 * Keyed by a custom question's view id, holding the choices that question's spinner shows, in
	 * the same order, so spinner position n maps to element n - 1. Only selection-type questions
	 * get an entry.
	 */
	private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig = new SparseArray<EnrollmentConfigSelectionFieldValues[]>();

	private UserInformation userInfo;
	/**
	 * Filled by RetrieveAccountInformation; fillaccountInfo and startGeofence both parse its
	 * favorite store value.
	 */
	private AccountInformation accInfo;
	/**
	 * Passed to Geofencing; set to true when the geofence preference is unset or "true", and
	 * nothing in this class sets it back to false.
	 */
	private Boolean check_settings = false;

	private static final String TAG = EditAccount.class.getSimpleName();

	// view ids of the six custom questions
	private static final int[] CUSTOM_QUESTION_IDS = {
			R.id.Custom_Question_1,
			R.id.Custom_Question_2,
			R.id.Custom_Question_3,
			R.id.Custom_Question_4,
			R.id.Custom_Question_5,
			R.id.Custom_Question_6 };
	private boolean chkvalue = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);

		// A JalvivioAPI saved in the instance state replaces the shared one, so a recreated
		// activity keeps using the same API object.
		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}

		// Ensures AppUtil.sPxAPI is set before setupUI starts tasks that call it from background
		// threads.
		if (AppUtil.sPxAPI == null) {
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
		}
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		// setupUI must run after the API is in place, since it reads isSignedIn from it and starts
		// the loading tasks.
		setupUI();

		Intent myIntent = getIntent();
		if (myIntent != null) {
			// Only the exact extra value "nf" triggers the prompt; any other value or a missing
			// extra shows nothing. The dialog's OK button just dismisses it.
			String checkemail = myIntent.getStringExtra("ENF");
			if (checkemail != null && checkemail.equals("nf")) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("No email found");
				builder.setMessage("Please enter your email address here");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Setup the UI components.
	 */
	public void setupUI() {

		// The form is inflated without a parent and added to the inherited frameLayout below; the
		// activity-level findViewById calls in this method only reach the form's views after that
		// addView call.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.edit_account, null, false);
		RelativeLayout edit_acc_header = (RelativeLayout) contentView.findViewById(R.id.edit_acc_header);
		edit_acc_header.setVisibility(View.GONE);
		// adding content view
		frameLayout.addView(contentView, 0);
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.editacc_layout);
		View bottombar = findViewById(R.id.bottombar);
		// The bottom bar of the surrounding layout is hidden on this screen.
		bottombar.setVisibility(View.GONE);

		// Each of these spinners gets a leading placeholder entry built from its label string;
		// filluserinfo falls back to index 0, this placeholder, when no entry matches the fetched
		// value.
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);

		dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
		anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
		optInHelper = new CheckBoxHelper(this, R.id.optIn);

		// Computed once here; a null API counts as not signed in.
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		// Applies the required, optional and immutable field lists from string resources before
		// the fields are reordered below.
		displayFields();

		// phone numbers are formatted as they are typed
		((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.mobilePhone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// Reorders the form by the edit_field_order resource; dateOfBirth and anniversaryDate are
		// passed as wrapped fields so their wrappers move with them.
		AppUtil.orderFields(this, R.string.edit_field_order, R.id.edit_field_layout, getWrapperFields());

		// load the favorite stores and custom questions before the user's data is filled in
		custQuesLayout = (LinearLayout) findViewById(R.id.custom_questions_edit_layout);
		// Both loaders start here and mTask ends up holding the custom questions task. The user
		// data fetch is chained from that task's onPostExecute, so it only runs after the custom
		// question views exist, which fillCustomQuestionsData needs.
		mTask = new StoreInformationTask().execute();
		// also runs required filluserinfo() which uses spinner data
		mTask = new CustomQuestionsTask().execute();

		button = (Button) findViewById(R.id.signin_server_list);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(EditAccount.this, ServerSelectionActivity.class));
			}
		});
		// The server selection button keeps its layout visibility except in debug builds, where it
		// is made visible.
		if (BaseAndroidApp.isDebugBuild) {
			button.setVisibility(View.VISIBLE);
		}

		button = (Button) findViewById(R.id.do_submit);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// True means something required is empty; a toast has already listed those fields
				// and nothing is sent.
				boolean hasEmptyReqFields = editvalidateRequiredFields();
				if (!hasEmptyReqFields) {
					// When no task is marked running, a queued task is started first; the save
					// task then replaces mTask either way.
					if (mTask == null) {
						runQueue();
					}
					mTask = new EditAccountTask().execute();
				}
			}
		});

		// Tapping a date field opens the dialog whose id is that field's view id; onCreateDialog
		// maps the id to the matching helper.
		EditText et = (EditText) findViewById(R.id.dateOfBirth);
		et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(R.id.dateOfBirth);
			}
		});
		EditText et1 = (EditText) findViewById(R.id.anniversaryDate);
		et1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(R.id.anniversaryDate);
			}
		});
		applyGenericImage();
	}

	/**
	 * Apply the generic image by checking it exists in resource by ID
	 */
	private void applyGenericImage() {
		// getIdentifier returns 0 when no drawable named generic_button_image is packaged, and
		// getDrawable(0) throws NotFoundException, so in that case the submit button keeps its
		// layout background.
		Resources res = getResources();
		Boolean fileExist = true;
		Drawable img = null;
		Button btnsubmit = (Button) findViewById(R.id.do_submit);

		try {
			img = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		} catch (Resources.NotFoundException e) {
			fileExist = false;
		}

		if (fileExist) {
			btnsubmit.setBackgroundDrawable(img);
		}
	}

	/**
	 * Sets field visibilities based on string resources set to true.
	 */
	private void displayFields() {
		// The required list from edit_required_fields is applied first; the optional and immutable
		// lists follow.
		AppUtil.displayFields(this, R.string.edit_required_fields, true);

		ArrayList<String> optionalFields = null;
		ArrayList<String> immutableFields = null;
		String optFieldsString = getString(R.string.edit_optional_fields);

		// A blank or whitespace-only resource leaves optionalFields null rather than empty, and
		// that null is what displayFields receives. Entries are trimmed, so "firstName, lastName"
		// gives firstName and lastName.
		if (optFieldsString != null && optFieldsString.trim().length() > 0) {
			String[] fields = optFieldsString.split(",");

			if (fields != null && fields.length != 0) {
				optionalFields = new ArrayList<String>();

				for (int i = 0; i < fields.length; i++) {
					optionalFields.add(fields[i].trim());
				}
			}
		}

		AppUtil.displayFields(this, optionalFields);

		// Parsed the same way as the optional list; null when the resource is blank.
		String immutableString = getString(R.string.immutable_fields);

		if (immutableString != null && immutableString.trim().length() > 0) {
			String[] fields = immutableString.split(",");

			if (fields != null && fields.length != 0) {
				immutableFields = new ArrayList<String>();

				for (int i = 0; i < fields.length; i++) {
					immutableFields.add(fields[i].trim());
				}
			}
		}

		AppUtil.displayImmutableFields(this, immutableFields);

	}

	/**
	 * Builds a {@link UserFields} object based on field input values.
	 * 
	 * @return Filled out {@link UserFields} object.
	 */
	private UserFields makeUserFields() {
		// Called from EditAccountTask.onPreExecute on the UI thread, because it reads every value
		// straight out of the views.
		UserFields userFields = new UserFields();

		userFields.setOptIn(optInHelper.getValue());
		userFields.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
		userFields.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
		userFields.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
		userFields.setEmail(AppUtil.getEditTextValue(this, R.id.email));
		// Phone fields are read with getPhoneValue, matching the formatting watchers attached in
		// setupUI.
		userFields.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
		userFields.setFax(AppUtil.getPhoneValue(this, R.id.fax));
		userFields.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
		userFields.setDateOfBirth(dateOfBirthHelper.asDate());
		userFields.setAnniversaryDate(anniversaryDateHelper.asDate());
		userFields.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
		userFields.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
		userFields.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
		userFields.setCity(AppUtil.getEditTextValue(this, R.id.city));
		userFields.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
		userFields.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
		userFields.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));

		// Custom answers are read only once an enrollment config has arrived, and only for ids
		// that have a view, since setupCustomQuestionsUI adds views just for questions that both
		// the config and the field lists name.
		if (enrollConfig != null) {
			String customQuestionValue = "";
			// The question number passed on is 1-based, so index 0 becomes custom question 1.
			for (int i = 0; i < CUSTOM_QUESTION_IDS.length; ++i) {
				View view = findViewById(CUSTOM_QUESTION_IDS[i]);
				if (view != null) {
					if (view instanceof EditText) {
						customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]);
					} else if (view instanceof Spinner) {
						AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);
						Spinner spinner = (Spinner) view;
						// Position 0 is the prompt built from the question label, so it, like no
						// selection, sends null. Otherwise the code of the matching choice is
						// sent: with choices A, B, C, position 2 sends the code of B.
						int selection = spinner.getSelectedItemPosition();
						if (selection == AdapterView.INVALID_POSITION || selection == 0) {
							customQuestionValue = null;
						}
						else {
							EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
							if (eConfigSelFieldValues != null) {
								customQuestionValue = eConfigSelFieldValues[selection - 1].getCode();
							}
							else {
								customQuestionValue = null;
							}
						}
					}
					userFields.setCustomQuestion(customQuestionValue, i + 1);

				}

			}
		}
		return userFields;
	}

	/**
	 * Builds a {@link AccountFields} object based on field input values.
	 * 
	 * @return Filled out {@link AccountFields} object.
	 */
	private AccountFields makeAccountFields() {
		// The favorite store starts as null and stays null unless a real store is chosen in the
		// spinner.
		AccountFields accountFields = new AccountFields();
		accountFields.setFavoriteStore(null);
		Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
		if (spinner != null) {
			int spinnerPosition = spinner.getSelectedItemPosition();
			// Position 0 is the default prompt; position 3 sends the code of
			// storeLocations.get(2). This relies on storeLocations still holding the list the
			// spinner was built from.
			if (spinnerPosition != AdapterView.INVALID_POSITION && spinnerPosition > 0) {
				accountFields.setFavoriteStore(storeLocations.get(spinnerPosition - 1).getCode());
			}
		}
		return accountFields;

	}

	/**
	 * Used to map a field to its corresponding {@link DatePickerHelper}. The map keys are the field names used in the string resources that
	 * indicate whether or not a field is required/displayed etc. Add the date fields to this map.
	 * 
	 * @return Map of fields to their {@link DatePickerHelper}.
	 */
	private Map<String, DatePickerHelper> getDateFields() {
		Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
		dates.put("dateOfBirth", dateOfBirthHelper);
		dates.put("anniversaryDate", anniversaryDateHelper);
		return dates;
	}

	/**
	 * Used to map a field to its corresponding {@link CheckBoxHelper}. The map keys are the field names used in the string resources that
	 * indicate whether or not a field is required/displayed etc. Add checkboxes to this map.
	 * 
	 * @return Map of fields to their {@link CheckBoxHelper}.
	 */
	private Map<String, CheckBoxHelper> getCheckBoxFields() {
		Map<String, CheckBoxHelper> checkboxes = new HashMap<String, CheckBoxHelper>();
		checkboxes.put("optIn", optInHelper);
		return checkboxes;
	}

	/**
	 * Used to get list of wrapped fields. We need this so that they can be moved around in the view based on how the fields are ordered in the
	 * string resources.
	 * 
	 * @return List of wrapped field field_names.
	 */
	private List<String> getWrapperFields() {
		List<String> wrappers = new ArrayList<String>();
		wrappers.add("dateOfBirth");
		wrappers.add("anniversaryDate");
		return wrappers;
	}

	/**
	 * Used to get list of spinner fields.
	 * 
	 * @return List of spinner field names.
	 */
	private List<String> getSpinnerFields() {
		List<String> spinners = new ArrayList<String>();
		spinners.add("salutation");
		spinners.add("stateProvince");
		spinners.add("country");
		return spinners;
	}

	/**
	 * Lists the phone fields, which makeUserFields reads with getPhoneValue; it is passed with the
	 * other name lists to the required and unique field checks.
	 */
	private List<String> getPhoneFields() {
		List<String> phones = new ArrayList<String>();
		phones.add("phone");
		phones.add("fax");
		phones.add("mobilePhone");
		return phones;
	}

	/**
	 * Validates that all required fields have values and displays the empty ones.
	 * 
	 * @return True if any required field is empty
	 */
	private boolean editvalidateRequiredFields() {
		// The two calls below append custom questions and the favorite store to the same list, so
		// a single toast reports every empty field.
		List<String> emptyFields = AppUtil.requiredFields(this, R.string.edit_required_fields,
				getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
		validateRequiredCustomFields(emptyFields);
		validateRequiredFavoriteStore(emptyFields);
		
		boolean hasEmptyFields = false;

		if (emptyFields.size() > 0) {
			// The toast starts with the required_fields_text string and puts each empty field on
			// its own line.
			StringBuilder sb = new StringBuilder(getString(R.string.required_fields_text));

			for (String field : emptyFields) {
				sb.append("\n").append(field);
			}

			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
			hasEmptyFields = true;
		}
		return hasEmptyFields;
	}

	/**
	 * Adds the required custom questions that have no value to the list of empty fields.
	 */
	private void validateRequiredCustomFields(List<String> emptyFields) {
		// The resource is split and trimmed again here so entries such as "custom2" can be
		// matched; a blank resource means no custom question is required.
		String fieldsStr = getString(R.string.edit_required_fields);
		if (fieldsStr != null && fieldsStr.trim().length() > 0) {
			String[] fields = fieldsStr.split(",");
			ArrayList<String> reqFields = new ArrayList<String>();
			for (String field : fields) {
				reqFields.add(field.trim());
			}

			for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
				View view = findViewById(CUSTOM_QUESTION_IDS[i]);
				if (view != null) {
					// The required list uses the lower-case names custom1 to custom6, while the
					// toast shows Custom1 to Custom6; index 0 is question 1.
					String fieldName = "custom" + (i + 1);
					boolean hasValue = false;
					if (view instanceof EditText) {
						// A text question counts as answered only when its text is not blank after
						// trimming.
						if (AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null && !AppUtil.getEditTextValue(this,
								CUSTOM_QUESTION_IDS[i]).trim().equals("")) {
							hasValue = true;
						}
					} else if (view instanceof Spinner) {
						Spinner spinner = (Spinner) view;
						int selection = spinner.getSelectedItemPosition();
						// For selection questions position 0 is the prompt, so only a later
						// position counts as an answer.
						if (selection != AdapterView.INVALID_POSITION && selection != 0) {
							hasValue = true;
						}
					}
					if ((reqFields.contains(fieldName)) && hasValue == false) {
						emptyFields.add("Custom" + (i + 1));
					}
				}
			}
		}
	}

	/**
	 * Adds the favorite store to the list of empty fields if it is required and not selected.
	 */
	private void validateRequiredFavoriteStore(List<String> emptyFields) {
		String fieldsStr = getString(R.string.edit_required_fields);
		if (fieldsStr != null && fieldsStr.trim().length() > 0) {
			String[] fields = fieldsStr.split(",");
			ArrayList<String> reqFields = new ArrayList<String>();
			for (String field : fields) {
				reqFields.add(field.trim());
			}
			// Checked only while the spinner is visible, which setupFavoriteStoresUI makes it when
			// stores loaded and favoriteStore is listed as optional or required.
			View view = findViewById(R.id.favorite_store);
			if ((view != null) && (view.getVisibility() == View.VISIBLE) && (view instanceof Spinner)) {
				Spinner spinner = (Spinner) view;
				int selection = spinner.getSelectedItemPosition();
				// No selection at all is reported as empty whether or not the store is required;
				// the prompt at position 0 is reported only when favoriteStore is in the required
				// list.
				if ((selection == AdapterView.INVALID_POSITION) || ((selection == 0) && (reqFields.contains("favoriteStore")))) {
					emptyFields.add(getString(R.string.favorite_store));
				}
			}
		}
	}

	/**
	 * Returns a list of unique fields specified in the string resources.
	 * 
	 * @return List of unique fields.
	 */
	private List<String> makeUniqueFieldsList() {
		// EditAccountTask passes this list to editAccount and shows the field of any
		// PxUniquenessException in a toast.
		return AppUtil.uniqueFields(this, R.string.edit_unique_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
	}

	/**
	 * Called after a successful save; it works from accInfo, the favorite store returned by the
	 * last account fetch, not from the spinner's current choice.
	 */
	public void startGeofence() {
		if (accInfo != null) {
			Boolean chk_favorite_field = false;
			if (accInfo.getFields().getFavoriteStore() != null) {
				String getFav = accInfo.getFields().getFavoriteStore();
				// The stored value is parsed by removing quotes and the word "code", then taking
				// the text after the first colon minus its last character: {"code":"123"} becomes
				// {:123}, splits into "{" and "123}", and yields 123.
				getFav = getFav.replace("\"", "");
				getFav = getFav.replace("code", "");
				String[] arrayfavoriteStore = getFav.split(":");
				String getfavoriteStore = arrayfavoriteStore[1].substring(0, arrayfavoriteStore[1].length() - 1);

				Spinner spfavoriteStore = (Spinner) findViewById(R.id.favorite_store);

				try {
					// The loop stops at the first spinner entry whose text differs from the parsed
					// code and marks the geofence to start; a spinner with no entries starts
					// nothing.
					for (int i = 0; i < spfavoriteStore.getCount(); i++) {
						if (!spfavoriteStore.getItemAtPosition(i).equals(getfavoriteStore)) {
							chk_favorite_field = true;
							break;
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				if (chk_favorite_field) {
					// An unset geofence preference counts as enabled, the same as "true"; any
					// other value leaves check_settings as it was.
					if (AppUtil.getStringToPrefs(EditAccount.this, "location_geofence") == null) {
						check_settings = true;
					} else if (AppUtil.getStringToPrefs(EditAccount.this, "location_geofence").equals("true")) {
						check_settings = true;
					}
					Geofencing geofence = new Geofencing(EditAccount.this, check_settings);
					geofence.startGeofence();
				}
			}
		}

	}

	private void setupFavoriteStoresUI() {

		// When no stores were loaded the spinner is hidden, which also makes
		// validateRequiredFavoriteStore skip it.
		if (storeLocations != null) {
			ArrayList<String> optionalFields = null;
			ArrayList<String> requiredFields = null;
			boolean favorite_field = false;
			String optFieldsString = getString(R.string.edit_optional_fields);
			if (optFieldsString != null && optFieldsString.trim().length() > 0) {
				String[] fields = optFieldsString.split(",");

				if (fields != null && fields.length != 0) {
					optionalFields = new ArrayList<String>();

					for (int i = 0; i < fields.length; i++) {
						optionalFields.add(fields[i].trim());
					}
				}
			}
			String reqFieldsString = getString(R.string.edit_required_fields);
			if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
				String[] fields = reqFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					requiredFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						requiredFields.add(fields[i].trim());
					}
				}
			}

			// The spinner is filled and shown only when favoriteStore is listed as optional or
			// required; otherwise it gets no adapter here and keeps its layout visibility.
			if ((optionalFields != null) && optionalFields.contains("favoriteStore")) {
				favorite_field = true;
			}
			if ((requiredFields != null) && requiredFields.contains("favoriteStore")) {
				favorite_field = true;
			}

			if (favorite_field) {
				// Position 0 is the default prompt and position i + 1 is the name of
				// storeLocations.get(i), the mapping that makeAccountFields and fillaccountInfo
				// rely on.
				ArrayList<String> stringStores = new ArrayList<String>();
				stringStores.add(getString(R.string.favorite_store_spinner_default));
				for (int i = 0; i < storeLocations.size(); i++) {
					stringStores.add(storeLocations.get(i).getName());
				}
				Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringStores);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setVisibility(View.VISIBLE);
			}

		} else {
			Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
			spinner.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this with a date field's view id; any other id returns null. The flag
		// passed to makeDatePickerDialog is false for the date of birth and true for the
		// anniversary date.
		DatePickerHelper picker = null;
		Boolean dialogPicker = true;

		if (id == R.id.dateOfBirth) {
			dialogPicker = false;
			picker = dateOfBirthHelper;
		}

		if (id == R.id.anniversaryDate) {
			picker = anniversaryDateHelper;
		}

		return picker != null ? picker.makeDatePickerDialog(this, dialogPicker) : null;
	}

	/**
	 * Only runs a Task If one is not already running.
	 */
	private void runQueue() {
		// Starts the next queued task only when none is marked running; the polled task becomes
		// mTask until it clears that field itself.
		if (mTask == null && !mQ.isEmpty()) {
			mTask = mQ.poll();
			mTask.execute();
		}
	}

	/**
	 * Keeps the screen in portrait orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each configuration change requests portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Used to fill account information to the spinners.
	 */
	private void fillaccountInfo() {

		// Runs after RetrieveAccountInformation and uses storeLocations to turn the saved code
		// into a spinner position, so it depends on StoreInformationTask having already set that
		// list.
		if ((accInfo != null)) {
			if (accInfo.getFields().getFavoriteStore() != null) {
				String getFav = accInfo.getFields().getFavoriteStore();
				getFav = getFav.replace("\"", "");
				getFav = getFav.replace("code", "");
				String[] arrayfavoriteStore = getFav.split(":");
				// Same parsing as in startGeofence: {"code":"123"} becomes "123". The spinner
				// stays at position 0, the default prompt, unless the store of an entry (position
				// n is storeLocations[n - 1]) has that code.
				String getfavoriteStore = arrayfavoriteStore[1].substring(0, arrayfavoriteStore[1].length() - 1);

				Spinner spfavoriteStore = (Spinner) findViewById(R.id.favorite_store);
				int getFavIndex = 0;

				try {
					for (int i = 0; i < spfavoriteStore.getCount(); i++) {
						// Position i is compared with the code of storeLocations.get(i - 1); when
						// several entries match, the last one wins.
						if (i > 0 && storeLocations.get(i - 1).getCode().equals(getfavoriteStore)) {
							getFavIndex = i;
						}
					}
					spfavoriteStore.setSelection(getFavIndex);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fills the form with the retrieved user information.
	 */
	private void filluserinfo() {

		// Fills each view from the fetched fields; an exception while doing so is printed, and the
		// views not yet reached keep their current content.
		if ((userInfo != null) || (userInfo == null)) {
			if (userInfo.getFields() != null) {
				try {
					EditText etemail = (EditText) findViewById(R.id.email);
					EditText etfirstName = (EditText) findViewById(R.id.firstName);
					EditText etlastName = (EditText) findViewById(R.id.lastName);
					EditText etphone = (EditText) findViewById(R.id.phone);
					EditText etfax = (EditText) findViewById(R.id.fax);
					EditText etmobilePhone = (EditText) findViewById(R.id.mobilePhone);
					EditText etdateOfBirth = (EditText) findViewById(R.id.dateOfBirth);
					EditText etcompanyName = (EditText) findViewById(R.id.companyName);
					EditText etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
					EditText etaddress1 = (EditText) findViewById(R.id.address1);
					EditText etaddress2 = (EditText) findViewById(R.id.address2);
					EditText etcity = (EditText) findViewById(R.id.city);
					Spinner spcountry = (Spinner) findViewById(R.id.country);
					Spinner spstateProvince = (Spinner) findViewById(R.id.stateProvince);
					EditText etpostalCode = (EditText) findViewById(R.id.postalCode);
					Spinner spsalutation = (Spinner) findViewById(R.id.salutation);
					CheckBox chkoptIn = (CheckBox) findViewById(R.id.optIn);

					// The checkbox is set directly from the fetched opt-in value rather than
					// through optInHelper.
					chkoptIn.setChecked(userInfo.getFields().getOptIn());
					etfirstName.setText(userInfo.getFields().getFirstName());
					etemail.setText(userInfo.getFields().getEmail());
					etlastName.setText(userInfo.getFields().getLastName());
					etphone.setText(userInfo.getFields().getPhone());
					etfax.setText(userInfo.getFields().getFax());
					etmobilePhone.setText(userInfo.getFields().getMobilePhone());
					etcompanyName.setText(userInfo.getFields().getCompanyName());
					try {
						if (userInfo.getFields().getDateOfBirth() != null) {
							java.sql.Date date = userInfo.getFields().getDateOfBirth();
							// The date is passed through the helper's date-set listener, as the
							// picker dialog would pass it; java.sql.Date.getYear counts from 1900
							// and getMonth from 0, so 4 July 1985 arrives as 1985, 6, 4.
							dateOfBirthHelper.getListener().onDateSet(null, date.getYear() + 1900, date.getMonth(), date.getDate());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (userInfo.getFields().getAnniversaryDate() != null) {
							java.sql.Date date = userInfo.getFields().getAnniversaryDate();
							anniversaryDateHelper.getListener().onDateSet(null, date.getYear() + 1900, date.getMonth(), date.getDate());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					etaddress1.setText(userInfo.getFields().getAddress1());
					etaddress2.setText(userInfo.getFields().getAddress2());
					etcity.setText(userInfo.getFields().getCity());
					etpostalCode.setText(userInfo.getFields().getPostalCode());

					// Each spinner is set to the last entry equal to the fetched text, or to 0,
					// the placeholder, when nothing matches or the value is null.
					int getIndex = 0;

					try {
						for (int i = 0; i < spcountry.getCount(); i++) {
							if (spcountry.getItemAtPosition(i).equals(userInfo.getFields().getCountry())) {
								getIndex = i;
							}
						}
						spcountry.setSelection(getIndex);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					getIndex = 0;

					try {
						for (int i = 0; i < spstateProvince.getCount(); i++) {
							if (spstateProvince.getItemAtPosition(i).equals(userInfo.getFields().getStateProvince())) {
								getIndex = i;
							}
						}
						spstateProvince.setSelection(getIndex);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					getIndex = 0;

					try {
						for (int i = 0; i < spsalutation.getCount(); i++) {
							if (spsalutation.getItemAtPosition(i).equals(userInfo.getFields().getSalutation())) {
								getIndex = i;
							}
						}
						spsalutation.setSelection(getIndex);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					// The custom question views exist by now, because this method is only reached
					// through the chain that CustomQuestionsTask starts after building them.
					fillCustomQuestionsData(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Used to fill the custom questions UI with data
	 */

	private void fillCustomQuestionsData(UserInformation userInfo) {
		// Walks the views that setupCustomQuestionsUI added; each child's tag holds its 0-based
		// question number, which picks both the view id and the matching getter from getCustom1 to
		// getCustom6. The cast needs every child to carry an Integer tag.
		ViewGroup group = custQuesLayout;
		int custQuestNum = 0;
		int count = group.getChildCount();
		for (int i = 0; i < count; ++i) {
			View view = group.getChildAt(i);
			custQuestNum = (Integer) view.getTag();
			if (view instanceof EditText) {
				EditText etCustomQues = (EditText) group.findViewById(CUSTOM_QUESTION_IDS[custQuestNum]);
				switch (custQuestNum) {
				case 0:
					etCustomQues.setText(userInfo.getFields().getCustom1());
					break;
				case 1:
					etCustomQues.setText(userInfo.getFields().getCustom2());
					break;
				case 2:
					etCustomQues.setText(userInfo.getFields().getCustom3());
					break;
				case 3:
					etCustomQues.setText(userInfo.getFields().getCustom4());
					break;
				case 4:
					etCustomQues.setText(userInfo.getFields().getCustom5());
					break;
				case 5:
					etCustomQues.setText(userInfo.getFields().getCustom6());
					break;
				default:
					break;
				}
			} else if (view instanceof Spinner) {
				Spinner spCustomQues = (Spinner) group.findViewById(CUSTOM_QUESTION_IDS[custQuestNum]);
				// For a selection question, position j (j of 1 or more) is checked against the
				// code of choice j - 1 from customQuestionsConfig; if the saved code is not among
				// the choices the prompt at 0 stays selected. The six cases differ only in which
				// getter they compare with.
				int getCustomQuesIndex = 0;

				switch (custQuestNum) {
				case 0:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom1())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				case 1:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom2())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				case 2:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom3())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				case 3:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom4())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				case 4:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom5())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				case 5:
					getCustomQuesIndex = 0;
					for (int j = 0; j < spCustomQues.getCount(); j++) {
						if (j > 0 && customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum])[j - 1].getCode().equals(userInfo.getFields().getCustom6())) {
							getCustomQuesIndex = j;
						}
					}
					break;
				default:
					break;
				}
				spCustomQues.setSelection(getCustomQuesIndex);
			}
		}
	}

	/**
	 * Dynamically sets up Custom Questions in the user interface based on the data retrieved from the getEnrollmentConfig API call.
	 */
	private void setupCustomQuestionsUI() {
		// Hidden first, so without an enrollment config the section stays out of view.
		custQuesLayout.setVisibility(View.GONE);
		if (enrollConfig != null) {
			// Width and height settings applied to the spinners and text fields added to
			// custQuesLayout.
			ViewPager.LayoutParams spinnerLayoutParams = new ViewPager.LayoutParams();
			spinnerLayoutParams.width = ViewPager.LayoutParams.WRAP_CONTENT;
			spinnerLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;

			ViewPager.LayoutParams textLayoutParams = new ViewPager.LayoutParams();
			textLayoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
			textLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
			List<String> optionalFields = null;
			List<String> requiredFields = null;
			String optFieldsString = getString(R.string.edit_optional_fields);
			if (optFieldsString != null && optFieldsString.trim().length() > 0) {
				String[] fields = optFieldsString.split(",");

				if (fields != null && fields.length != 0) {
					optionalFields = new ArrayList<String>();

					for (int i = 0; i < fields.length; i++) {
						optionalFields.add(fields[i].trim());
					}
				}
			}
			String reqFieldsString = getString(R.string.edit_required_fields);
			if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
				String[] fields = reqFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					requiredFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						requiredFields.add(fields[i].trim());
					}
				}
			}

			// Only config fields named custom1 to custom6, in any letter case, are handled; all
			// other fields are ignored here.
			for (EnrollmentConfigField field : enrollConfig.getConfig()) {
				if (field.getField().equalsIgnoreCase("custom1") || field.getField().equalsIgnoreCase("custom2")
						|| field.getField().equalsIgnoreCase("custom3") || field.getField().equalsIgnoreCase("custom4")
						|| field.getField().equalsIgnoreCase("custom5") || field.getField().equalsIgnoreCase("custom6")) {
					// For custom4 this gives 4 - 1 = 3, the index into CUSTOM_QUESTION_IDS; a
					// field name that fails to parse is logged and skipped.
					int custQuestNum = 0;
					try {
						// 6 characters into the string is where the custom question num is
						custQuestNum = Integer.parseInt(field.getField().substring(6)) - 1;
					} catch (Exception e) {
						Log.e("Enroll.setupCustomQuestionsUI", "Unable to parse field from enrollment config to determine which custom question needs to be built.");
						continue;
					}

					// A question gets a view only when its name is in the optional or required
					// field list.
					boolean custom_field = false;

					if ((optionalFields != null) && optionalFields.contains("custom" + (custQuestNum + 1))) {
						custom_field = true;
					}
					if ((requiredFields != null) && requiredFields.contains("custom" + (custQuestNum + 1))) {
						custom_field = true;
					}
					if (custom_field) {
						// Spinner
						if (field instanceof EnrollmentConfigSelectionField && field.getType().equalsIgnoreCase("selection")) {
							Log.v("Enroll.setupCustomQuestions", "SelectionField field");
							EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField) field;
							Spinner spinner = new Spinner(this);
							String prefix = getString(R.string.spinner_first_item_prefix);
							String suffix = getString(R.string.spinner_first_item_suffix);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
							adapter.add(prefix.trim() + selectionField.getLabel() + suffix);
							EnrollmentConfigSelectionFieldValues[] fieldValues = selectionField.getValues();
							for (EnrollmentConfigSelectionFieldValues values : fieldValues) {
								adapter.add(values.getLabel());
							}
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(adapter);
							// The id from CUSTOM_QUESTION_IDS lets makeUserFields and the
							// validation find the view, and the tag carries the 0-based number for
							// fillCustomQuestionsData.
							spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							spinner.setTag(custQuestNum);
							spinner.setPrompt(selectionField.getLabel());
							spinner.setLayoutParams(spinnerLayoutParams);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(adapter);
							customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum], selectionField.getValues());
							custQuesLayout.addView(spinner);
						} // text
						else if (field instanceof EnrollmentConfigEntryField && field.getType().equalsIgnoreCase("entry")) {
							Log.v("Enroll.setupCustomQuestions", "EntryField field");
							EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField) field;
							EditText editText = new EditText(this);
							editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							editText.setTag(custQuestNum);
							editText.setHint(entryField.getLabel());
							editText.setLayoutParams(textLayoutParams);
							editText.setSingleLine();
							// A max length of zero or less adds no length limit.
							if (entryField.getMaxLength() > 0) {
								InputFilter[] filter = { new InputFilter.LengthFilter(entryField.getMaxLength()) };
								editText.setFilters(filter);
							}
							custQuesLayout.addView(editText);
						}
					}
					// The section is shown as soon as any customN field appears in the config,
					// even when no view was added for it.
					custQuesLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Handle onClick() events for the Back button
	 */
	@Override
	public void onBackPressed() {
		// currentPosition is inherited from DrawerActivity and set to -1 before the default back
		// handling runs.
		currentPosition = -1; 
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the enrollment config, builds the custom question views from it, then starts the user
	 * data fetch; it is the only place in this class that starts RetrieveUserInformation.
	 */
	private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {

		private String mCardTemplateCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(EditAccount.this)) {
				AppUtil.notConnectedToast(EditAccount.this);
				cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EditAccount.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				// The server URL stored under "server_key", or the default, picks the card
				// template code at the same index, so a match with the second URL picks the second
				// code. Only the first three URLs are checked; with no match the code stays null.
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing mTask lets runQueue start any task that is waiting.
			mTask = null;
			runQueue();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			try {
				// Any exception is returned as the result so that onPostExecute, on the UI thread,
				// can report it.
				result = AppUtil.sPxAPI.getEnrollmentConfig(EditAccount.this, mCardTemplateCode);
			} catch (Exception e) {
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On an error the toast shows the exception, and neither custom questions nor user
			// data are loaded, so the form is not filled.
			if (result instanceof Exception) {
				Toast.makeText(EditAccount.this, ((Exception) result).toString(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue();
			} else {
				// Any other result, including null, leaves no custom questions, but the user data
				// fetch still starts.
				if (result != null && result instanceof EnrollmentConfig) {
					enrollConfig = (EnrollmentConfig) result;

				} else {
					enrollConfig = null;
				}

				setupCustomQuestionsUI();

				new RetrieveUserInformation().execute();
				mTask = null;
				runQueue();
			}
		}
	}

	/**
	 * AsyncTask to retrieve the user info that is stored on the server.
	 */
	private class RetrieveUserInformation extends AsyncTask<Void, Void, Object> {

		/**
		 * Separate from the activity's save dialog of the same name.
		 */
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (!AppUtil.isConnected(EditAccount.this)) {
				AppUtil.notConnectedToast(EditAccount.this);
				cancel(true);
			} else {
				// Shown as not cancelable while the user data loads.
				mProgressDialog = AppUtil.showProgressDialog(EditAccount.this, R.string.loading_title_label, R.string.loading_title_label, this);
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is null when the task cancelled itself for lack of a connection, since it
			// is only created when connected.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			UserInformation results = null;
			try {
				if (!this.isCancelled()) {
					// The user name comes from the API's current token info.
					results = AppUtil.sPxAPI.getUserInformation(EditAccount.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
				}
				result = results;
			} catch (IOException e) {
				result = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			} catch (PxException e) {
				result = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			} catch (PxInvalidTokenException e) {
				result = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// IOException and PxException messages are shown as toasts; a PxInvalidTokenException
			// was only logged in doInBackground.
			if (result instanceof IOException) {
				Toast.makeText(EditAccount.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
			} else if (result instanceof PxException) {
				Toast.makeText(EditAccount.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
			} else if (result instanceof PxInvalidTokenException) {
				// invalid token: nothing is shown
			} else {
				// On success the form is filled first and the account fetch starts after, so the
				// favorite store is selected only once the user fields are set.
				userInfo = (UserInformation) result;
				userInfo.toString();
				mTask = null;
				filluserinfo();
				new RetrieveAccountInformation().execute();
			}
		}
	}

	/**
	 * AsyncTask to retrieve account specific data that is stored on the server.
	 */
	private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object> {

		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (!AppUtil.isConnected(EditAccount.this)) {
				AppUtil.notConnectedToast(EditAccount.this);
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(EditAccount.this, R.string.loading_title_label, R.string.loading_title_label, this);
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			AccountInformation results = null;
			try {
				if (!this.isCancelled()) {
					// Fetches account data such as the saved favorite store, which fillaccountInfo
					// and startGeofence parse.
					results = AppUtil.sPxAPI.getAccountInformation(EditAccount.this);
				}
				result = results;
			} catch (IOException e) {
				result = e;
				Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
			} catch (PxException e) {
				result = e;
				Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
			} catch (PxInvalidTokenException e) {
				result = e;
				Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (result instanceof IOException) {
				Toast.makeText(EditAccount.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
			} else if (result instanceof PxException) {
				Toast.makeText(EditAccount.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
			} else if (result instanceof PxInvalidTokenException) {
				// invalid token: nothing is shown
			} else {
				// On success only the favorite store spinner is updated from this data; errors are
				// handled as in RetrieveUserInformation.
				accInfo = (AccountInformation) result;
				mTask = null;
				fillaccountInfo();
			}
		}
	}

	/**
	 * Populates the UI with nearby stores, or the stores of the store group, for the user to choose from. It also stores the list in storeLocations.
	 */
	private class StoreInformationTask extends AsyncTask<Void, Void, Object> {
		/**
		 * Chosen in onPreExecute and used only when no last known location is available.
		 */
		private String mStoreGroupCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(EditAccount.this)) {
				AppUtil.notConnectedToast(EditAccount.this);
				cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EditAccount.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				String[] storeGroup = getResources().getStringArray(R.array.favorite_store_group_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// A single-entry array is handled apart from the server URL: if it holds the
				// marker value the task cancels, otherwise mStoreGroupCode stays null. With
				// several entries, the entry at the index of the matching server URL is used.
				if (storeGroup.length == 1) {
					if (storeGroup[0].equals(NO_STORE_GROUP_CODE)) {
						cancel(true);
					}
				} else if (server_selection_url.equals(serverUrls[0])) {
					mStoreGroupCode = storeGroup[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mStoreGroupCode = storeGroup[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mStoreGroupCode = storeGroup[2];
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
			runQueue();
		}

		@Override
		protected Object doInBackground(Void... params) {
			List<Store> stores = null;
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			// GPS is preferred over the network provider; only a last known location is read, so
			// either provider can still give null.
			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Log.v("Enroll.StoreInformationTask", "GPS available, attempting to use location provided by GPS.");
			} else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Log.v("Enroll.StoreInformationTask", "GPS unavailable, attempting to use location provided by network provider.");
			} else {
				Log.v("Enroll.StoreInformationTask", "Couldn't ascertain location. Displaying all stores in results");
			}
			if (location != null) {
				try {
					// The distance comes from a string resource; if it is not a number the error
					// is logged and stores stays null, which hides the spinner.
					Double maxDistance = Double.parseDouble(getResources().getString(R.string.favorite_store_max_distance));
					int maxLocations = getResources().getInteger(R.integer.favorite_store_max_locations);
					// The nearby search uses the store group read in onCreate, not
					// mStoreGroupCode.
					stores = AppUtil.sPxAPI.nearbyLocations(EditAccount.this, location.getLatitude(), location.getLongitude(), maxDistance, maxLocations,
							mLocationStoreGroupCode);
				} catch (NumberFormatException e) {
					Log.e("Enroll.StoreInformationTask", "NumberFormatException encountered while trying to get list of stores for spinner: " + e.getMessage());
				} catch (Exception e) {
					// Other failures are returned and shown as a toast, and the spinner is then
					// left as it was.
					return e;
				}
			} else {
				try {
					stores = AppUtil.sPxAPI.getStoresByStoreGroup(EditAccount.this, mStoreGroupCode);
				} catch (Exception e) {
					return e;
				}
			}
			return stores;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result instanceof Exception) {
				Toast.makeText(EditAccount.this, ((Exception) result).toString(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue();
			} else {
				// A null result gives storeLocations null, and setupFavoriteStoresUI then hides
				// the spinner.
				if (result != null && result instanceof List<?>) {
					storeLocations = (List<Store>) result;

				} else {
					storeLocations = null;
				}

				setupFavoriteStoresUI();

				mTask = null;
				runQueue();
			}
		}
	}

	/**
	 * AsyncTask to edit an account by sending information to the server.
	 */
	private class EditAccountTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Captured on the UI thread in onPreExecute so that doInBackground does not touch the
		 * views.
		 */
		private UserFields mUserFields;
		private AccountFields mAccountFields;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(EditAccount.this)) {
				AppUtil.notConnectedToast(EditAccount.this);
				cancel(true);
			} else {
				mUserFields = makeUserFields();
				mAccountFields = makeAccountFields();

				// Only one save dialog exists at a time; a submit while it is still showing does
				// not create another.
				if (mProgressDialog == null) {
					mProgressDialog = AppUtil.showProgressDialog(EditAccount.this, R.string.edit_loading_label, R.string.edit_loading_text, this);
					mProgressDialog.show();
					mProgressDialog.setCancelable(false);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
			runQueue();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;

			try {
				// A normal return leaves result null, which onPostExecute treats as saved; any
				// exception is returned instead.
				AppUtil.sPxAPI.editAccount(EditAccount.this, mUserFields, mAccountFields, makeUniqueFieldsList());
			} catch (Exception e) {
				return e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Boolean changesSaved = true;
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// The uniqueness and invalid-input cases are checked before the general Exception case
			// so that their field-specific messages are used.
			if (result instanceof PxUniquenessException) {
				Toast.makeText(EditAccount.this, AppUtil.editformatUniquenessError(EditAccount.this, ((PxUniquenessException) result).getField()),
						Toast.LENGTH_SHORT).show();
				changesSaved = false;
				mTask = null;
				runQueue();
			} else if (result instanceof PxInvalidInputsException) {
				Toast.makeText(EditAccount.this,
						AppUtil.editformatInvalidInputsError(EditAccount.this, ((PxInvalidInputsException) result).getErrorsByField()), Toast.LENGTH_SHORT)
						.show();
				changesSaved = false;
				mTask = null;
				runQueue();
			} else if ((result instanceof Exception)) {
				Toast.makeText(EditAccount.this, AppUtil.mapError(EditAccount.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
				changesSaved = false;
				mTask = null;
				runQueue();
			}
			// Only a null result keeps changesSaved true; the toast text is fixed, and geofencing
			// may then start from the last fetched favorite store.
			if (changesSaved) {
				Toast.makeText(EditAccount.this, "Changes Saved", Toast.LENGTH_SHORT).show();
				startGeofence();
			}

		}
	}
}
