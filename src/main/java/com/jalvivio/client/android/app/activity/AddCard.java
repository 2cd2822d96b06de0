/*
 * A sign-in and add-card screen where a guest enters a printed card number, or a username and
 * password when already signed in, and signs in through the shared API held in AppUtil.sPxAPI.
 * onCreate restores or creates that API, then setup builds the form and wires the buttons. The
 * sign-in button builds fields with makeFields and starts a SignInTask stored in mTask. On success
 * that task may chain an SSOLoginTask and then opens Enroll or Balance depending on registration.
 * onSaveInstanceState records the running task's type and fields, and onCreate restarts the
 * matching task from that bundle.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;

public class AddCard extends Activity {

	/**
	 * Built in setup and read by onCreateDialog, so the dialogs can only be requested after setup
	 * has run.
	 */
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	private CheckBoxHelper optInHelper;

	/**
	 * The one tracked background task, or null. Button handlers cancel and clear it before
	 * leaving, each task clears it when it ends or is cancelled, and its runtime type decides what
	 * onSaveInstanceState writes.
	 */
	private AsyncTask<?, ?, ?> mTask;

	EditText userName;
	EditText cardnumber;
	EditText passWord;
	/**
	 * Read once in setup from the shared API. It decides which fields are shown, what the sign-in
	 * button requires, and where both back paths lead.
	 */
	Boolean isSignedIn;
	Button reset_btn;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which setup calls a few lines later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// restore saved instance for signInTask
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("task")) {
			// get values from saved bundle
			String task = savedInstanceState.getString("task");
			GuestAuthenticationFields fields = (GuestAuthenticationFields) savedInstanceState
					.getSerializable("fields");
			JalvivioAPI api = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			// The restored API is put back into the shared field before a task is built, because
			// the two-argument task constructors use it rather than making a new one.
			AppUtil.sPxAPI = api;

			// reinitialize signInTask
			if (task.equals(SignInTask.class.getSimpleName())) {
				mTask = new SignInTask(api, fields).execute();
			} else if (task.equals(SSOLoginTask.class.getSimpleName())) {
				mTask = new SSOLoginTask(api, fields).execute();
			}
		}

		// create the API if none exists yet
		if (AppUtil.sPxAPI  == null ){
			AppUtil.sPxAPI  = AppUtil.makeJalvivioAPI (AddCard.this);
		}
		setup();

		Intent myIntent = getIntent();
		// Defaults to false. This runs after setup because setup inflates the header and sets it
		// to add_card_title, which this then overrides.
		boolean signin = myIntent.getBooleanExtra("sign_in", false);
		if (signin){
			TextView tv = (TextView) findViewById(R.id.add_card_header_title);
			tv.setText(R.string.signin_button);
		}
	}

	private void setup() {

		setContentView(R.layout.add_card);

		userName = (EditText) findViewById(R.id.username);
		passWord = (EditText) findViewById(R.id.password);
		final TextView tv = (TextView) findViewById(R.id.add_card_header_title);
		final TextView tv_signed = (TextView) findViewById(R.id.add_card_section_title);

		// A null API counts as not signed in.
		isSignedIn = AppUtil.sPxAPI  != null ? AppUtil.sPxAPI.isSignedIn() : false;

		tv.setText(R.string.add_card_title);

		// Each spinner gets a placeholder first entry built from its label string.
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation,
				R.string.salutation_label, R.array.salutation_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince,
				R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.password_hint_question,
				R.string.passwordHintQuestion_label,
				R.array.passwordHintQuestion_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.country,
				R.string.country_label, R.array.country_array);

		dateOfBirthHelper = new DatePickerHelper(this, R.id.date_of_birth_edittext);
		anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);

		optInHelper = new CheckBoxHelper(this, R.id.optIn);

		AppUtil.displayFields(this, R.string.add_card_default_fields, false);

		final EditText etPhone = (EditText) findViewById(R.id.phone);
		etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		final EditText faxPhone = (EditText) findViewById(R.id.fax);
		faxPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		final EditText mobilePhone = (EditText) findViewById(R.id.mobile_phone);
		mobilePhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		cardnumber = (EditText) findViewById(R.id.printedCardNumber);
		reset_btn = (Button) findViewById(R.id.reset_btn);

		// Signed-in users also see username, password and the reset button; the section title
		// changes to match.
		if (isSignedIn){
			tv_signed.setText(R.string.add_card_section_title_initial_switch);
			userName.setVisibility(View.VISIBLE);
			passWord.setVisibility(View.VISIBLE);
			reset_btn.setVisibility(View.VISIBLE);
		}

		if (!isSignedIn){
			AppUtil.tab_UI(this, "2", R.id.add_card);
		}

		// Server picker, shown only in debug builds; it cancels any running task before opening
		// the selection screen.
		Button btn = (Button) findViewById(R.id.add_card_server_list);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
				startActivity(new Intent(AddCard.this,
								ServerSelectionActivity.class));
			}
		});
		if (BaseAndroidApp.isDebugBuild) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}

		Button btn1 = (Button) findViewById(R.id.signin_btn);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rules: when signed in, a non-blank card number is enough, otherwise both
				// username and password must be non-blank. When not signed in only the card number
				// counts. Example: not signed in, blank card number, filled username gives the
				// valid_edit_text_required toast and no task.
				GuestAuthenticationFields fields = makeFields();
				if (isSignedIn){
					if (cardnumber.getText().toString().trim().length() > 0) {
						// The one-argument constructor replaces the shared API with a freshly made
						// one before the task runs.
						mTask = new SignInTask(fields)
						.execute();
					} else if (userName.getText().toString().trim().length() != 0 && passWord.getText().toString().trim().length() != 0) {
						mTask = new SignInTask(fields)
						.execute();
					} else {
						 Toast toast = Toast.makeText(AddCard.this, getString(R.string.more_auth_fields_required),  Toast.LENGTH_SHORT);
						 toast.show();
					}
				} else if (cardnumber.getText().toString().trim().length() > 0) {
					mTask = new SignInTask(fields)
					.execute();
				}else {
					 Toast toast = Toast.makeText(AddCard.this, getString(R.string.valid_edit_text_required),  Toast.LENGTH_SHORT);
					 toast.show();
				}
 			}

		});


		reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
				// Passes the current username and card number text, possibly empty, to the reset
				// screen.
				EditText username = (EditText) findViewById(R.id.username);
				Intent intent = new Intent(AddCard.this, ResetPassword.class);
				intent.putExtra("username", username.getText().toString());
				intent.putExtra("cardnumber", cardnumber.getText().toString());
				startActivity(intent);
			}
		});

		Button btn2 = (Button) findViewById(R.id.add_card_back);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
				// Signed-in users return to the previous screen; others are sent to SocialLogin.
				if (isSignedIn){
					finish();
				} else {
					startActivity(new Intent(AddCard.this, SocialLogin.class));
				}
			}
		});

		Button btn3 = (Button) findViewById(R.id.date_of_birth_btn);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
				// This id reaches onCreateDialog, which maps it to the date-of-birth helper.
				showDialog(R.id.date_of_birth_btn);
			}
		});

		btn = (Button) findViewById(R.id.anniversay_date_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null){
					mTask.cancel(true);
					mTask = null;
				}
				// The anniversary button passes the field id, which is the id onCreateDialog
				// matches for the anniversary helper.
				showDialog(R.id.anniversaryDate);
			}
		});

		// Same view as passWord. The typeface is set before the masking transformation so the
		// hidden text uses the default font.
		EditText etpassword = (EditText) findViewById(R.id.password);
		etpassword.setTypeface(Typeface.DEFAULT);
		etpassword.setTransformationMethod(new PasswordTransformationMethod());

		applyGenericImage();
	}

	/**
	 * Looks the drawable up by name at run time. When it is absent, getDrawable throws
	 * NotFoundException, which is caught, and both buttons keep their layout backgrounds. The
	 * drawable is loaded twice, once for each button.
	 */
	private void applyGenericImage() {
		Button btnsignin = (Button) findViewById(R.id.signin_btn);
		Button btnreset = (Button) findViewById(R.id.reset_btn);
		Resources res = getResources();
		Boolean fileExist = true;
		Drawable img_signin = null;
		Drawable img_reset = null;

		try{
			img_signin = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
			img_reset = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		}catch (Resources.NotFoundException e){
			fileExist = false;
		}

		if (fileExist){
			btnsignin.setBackgroundDrawable(img_signin);
			btnreset.setBackgroundDrawable(img_reset);
		}
	}


	/**
	 * Username and password are set only when the username is non-blank. The password is copied
	 * even if empty. The card number is always set, even when blank.
	 */
	private GuestAuthenticationFields makeFields() {
		GuestAuthenticationFields ga = new GuestAuthenticationFields();

		if (userName.getText().toString().trim().length() > 0){
			ga.setUsername(AppUtil.getEditTextValue(this,R.id.username));
			ga.setPassword(AppUtil.getEditTextValue(this,R.id.password));
		}
		ga.setPrintedCardNumber(AppUtil.getEditTextValue(this, R.id.printedCardNumber));
		return ga;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Date-of-birth ids get the picker flag false and the anniversary id gets true. Any other
		// id yields a null dialog.
		DatePickerHelper h = null;
		Boolean dialogPicker = true;
		if (id == R.id.date_of_birth_edittext || id == R.id.date_of_birth_btn) {
			dialogPicker = false;
			h = dateOfBirthHelper;
		}

		if (id == R.id.anniversaryDate) {
			h = anniversaryDateHelper;
		}

		return h != null ? h.makeDatePickerDialog(this,dialogPicker) : null;
	}

	/**
	 * Background sign-in. doInBackground returns either the AccountInformation or the caught
	 * exception, and onPostExecute branches on the runtime type.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Object> {

		private final GuestAuthenticationFields mFields;
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		/**
		 * Used for a fresh sign-in: the shared API is rebuilt here, on the UI thread, before
		 * execute.
		 */
		public SignInTask(GuestAuthenticationFields fields) {
			mFields = fields;
			AppUtil.sPxAPI  = AppUtil.makeJalvivioAPI(AddCard.this);
		}

		/**
		 * Used when restoring after recreation, keeping the API that was saved in the bundle.
		 */
		public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
			mFields = fields;
			AppUtil.sPxAPI = api;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// if not connected, cancel the execution
			if (!AppUtil.isConnected(AddCard.this)) {

				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);

			} else {

				// based on the value of the server in preferences, assign the
				// value for card template code
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url = sharedPref.getString(
						"server_key",
						AddCard.this.getString(R.string.server_selection_default));
				String cardCode[] = getResources().getStringArray(
						R.array.card_template_code);
				String serverUrls[] = getResources().getStringArray(
						R.array.server_url);

				// The stored server URL is matched against the first three server_url entries, and
				// the same index is taken from card_template_code. Example: a match on
				// serverUrls[1] gives cardCode[1]. With no match the code stays null and is passed
				// to signIn as is.
				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode =  cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode =  cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode =  cardCode[2];
				}

				// Shown only on the connected path; onCancelled and onPostExecute both dismiss it.
				mProgressDialog = AppUtil.showProgressDialog(AddCard.this,
						R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Runs instead of onPostExecute when cancelled, so it must also release the dialog and
			// free mTask.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Void... params) {
			// A cancelled task returns null. Exceptions are returned as the result rather than
			// thrown, so they reach the UI thread for handling.
			Object result;
			AccountInformation accInfo = null;
			try {
				if (!isCancelled())
					accInfo = AppUtil.sPxAPI .signIn(AddCard.this,
							mCardTemplateCode, mFields);
				result = accInfo;
			} catch (Exception e) {
				result = e;
			}

			return result;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String accountMessage = "";
			// The status string is split on commas, then on colons, and quotes are stripped.
			// Example: "s":"SUCCESS","a":"x","b":"SUSPENDED" gives checkMessage SUCCESS, so the
			// third pair's value SUSPENDED becomes accountMessage. INVALID_STATUS takes the second
			// pair instead.
			String resultMessage = AppUtil.sPxAPI.returnAccountStatus();
			if (resultMessage != null && !resultMessage.isEmpty()){
				String checkMessage = resultMessage.split(",")[0].split(":")[1].toString().replace("\"","");
				if (checkMessage.toUpperCase().equals("INVALID_STATUS"))
					accountMessage = resultMessage.split(",")[1].split(":")[1].toString().replace("\"","");
				else if (checkMessage.toUpperCase().equals("SUCCESS"))
					accountMessage = resultMessage.split(",")[2].split(":")[1].toString().replace("\"","");
			}

			// The two specific exception types are tested before the general Exception branch,
			// which would otherwise catch them.
			if (result instanceof PxInsufficientAuthInfoException) {

				List<AuthenticationMethod> methods = ((PxInsufficientAuthInfoException) result)
						.getAuthenticationMethods();
				if (methods != null) {
					for (AuthenticationMethod method : methods) {
						Log.i(this.toString(),
								"Required Fields: "
										+ method.getRequiredFields());
					}
				}

				// The same missing-auth result shows different messages: signed-in users are asked
				// for more fields, others are told the card is already registered.
				if (isSignedIn){
					Toast toast = Toast.makeText(AddCard.this, getString(R.string.more_auth_fields_required),  Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Toast toast = Toast.makeText(AddCard.this, getString(R.string.already_registered_card),  Toast.LENGTH_SHORT);
					toast.show();
				}

				mTask = null;
			} else if (result instanceof PxInvalidInputsException) {
				Toast
				.makeText(
						AddCard.this,
						AppUtil.formatInvalidInputsError(
								AddCard.this,
								((PxInvalidInputsException) result)
										.getErrorsByField()),
								Toast.LENGTH_SHORT).show();

				mTask = null;
			} else if (result instanceof Exception) {
				// A TERMINATED or SUSPENDED account status, compared case-insensitively, replaces
				// the mapped exception message.
				if (accountMessage != ""){
					if (accountMessage.toUpperCase().equals("TERMINATED")){
						Toast.makeText(AddCard.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
					}else if (accountMessage.toUpperCase().equals("SUSPENDED")){
						Toast.makeText(AddCard.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(
								AddCard.this,
								AppUtil.mapError(AddCard.this,((Exception) result).getMessage()),  Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							AddCard.this,
							AppUtil.mapError(AddCard.this,((Exception) result).getMessage()),  Toast.LENGTH_SHORT).show();
				}
				mTask = null;
			} else { // success
				// On success a terminated or suspended status only adds a toast; navigation below
				// still happens.
				if (accountMessage != ""){
					if (accountMessage.toUpperCase().equals("TERMINATED")){
						Toast.makeText(AddCard.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
					}else if (accountMessage.toUpperCase().equals("SUSPENDED")){
						Toast.makeText(AddCard.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
					}
				}

				AccountInformation accInfo = (AccountInformation) result;

				// Cleared first so that, when SSO is configured, the SSO task becomes the tracked
				// task while the next screen opens.
				mTask = null;
				Resources res = getResources();
				//SSO
				if (res.getBoolean(R.bool.is_sso_configured)) {
					mTask = new SSOLoginTask(AppUtil.sPxAPI, mFields).execute();
				}
				// Unregistered accounts go to enrollment. Registered ones clear three saved card
				// preferences before the balance screen opens.
				if (!accInfo.isRegistered()) {
					Intent i = new Intent(AddCard.this, Enroll.class);
					startActivity(i);
				} else {
					AppUtil.saveStringToPrefs(AddCard.this,
							"loc_printed_card_number", null);
					AppUtil.saveStringToPrefs(AddCard.this, "printed_card_number",
							null);
					AppUtil.saveStringToPrefs(AddCard.this, "corporate_checkin",
							null);
					Intent i = new Intent(AddCard.this, Balance.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Gets the SSO refresh token.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The constructor keeps only the fields; the sign-in below goes through the shared
		 * AppUtil.sPxAPI at run time.
		 */
		private final GuestAuthenticationFields mFields;
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		public SSOLoginTask(JalvivioAPI pxAPI, GuestAuthenticationFields fields) {
			mFields = fields;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// if not connected, cancel the execution
			if (!AppUtil.isConnected(AddCard.this)) {

				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);

			} else {

				// based on the value of the server in preferences, assign the
				// value for card template code
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url = sharedPref.getString(
						"server_key",
						AddCard.this.getString(R.string.server_selection_default));
				String cardCode[] = getResources().getStringArray(
						R.array.card_template_code);
				String serverUrls[] = getResources().getStringArray(
						R.array.server_url);

				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode =  cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode =  cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode =  cardCode[2];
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
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are only logged, and onPostExecute clears mTask whether or not the
				// token was obtained.
				if (!isCancelled()) {
					AppUtil.sPxAPI.signInSSO(AddCard.this, mCardTemplateCode,
							mFields, getString(R.string.sso_client_id),
							getString(R.string.sso_client_secret),
							"account_read user_read");
				}
			} catch (Exception e) {
				Log.e(this.toString(),
						"Exception thrown while trying to get SSO refresh token",
						e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the task name, its fields and the shared API under the keys onCreate reads back.
		// Nothing is written when no task is running, so no task is restarted.
		if (mTask != null) {
			if (mTask instanceof SignInTask) {
				outState.putString("task", SignInTask.class.getSimpleName());
				outState.putSerializable("fields", ((SignInTask) mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
						AppUtil.sPxAPI);
			} else if (mTask instanceof SSOLoginTask) {
				outState.putString("task",
						SSOLoginTask.class.getSimpleName());
				outState.putSerializable("fields",
						((SSOLoginTask) mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
						AppUtil.sPxAPI);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Any configuration change delivered here re-requests portrait orientation.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so this activity stays on the stack. Back opens SocialLogin for
		// guests and Balance for signed-in users.
		if (!isSignedIn){
			Intent intent = new Intent(this,SocialLogin.class);
    		startActivity(intent);
		} else {
			Intent intent = new Intent(this,Balance.class);
    		startActivity(intent);
		}
	}

}
