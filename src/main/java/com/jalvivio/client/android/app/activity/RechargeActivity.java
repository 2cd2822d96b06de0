package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.PaymentMethod;
import com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Recharges the member's stored value. The payment config of the selected server sets the card
 * types accepted and the smallest and largest amount. The member pays with the card saved on the
 * server, when there is one, or with a new card and its billing address (optionally saving that
 * card). Opened from the drawer and from Balance's stored value; PREF 2 brings the account tab
 * back here.
 */
public class RechargeActivity extends DrawerActivity {
	private static final String TAG = RechargeActivity.class.getSimpleName();

	private PaymentConfig mConfig;
	private SavedCreditCardResponsePaymentMethod mSavedCard;

	private EditText mAmount;
	private TextView mAmountLimits;
	private RadioGroup mCardChoice;
	private RadioButton mSavedCardButton;
	private LinearLayout mNewCardLayout;
	private Spinner mCardType;
	private EditText mCardNumber, mExpirationMonth, mExpirationYear, mSecurityCode;
	private CheckBox mSaveCard;
	private EditText mFirstName, mLastName, mAddress1, mCity, mStateProvince, mPostalCode, mCountry;
	private Button mSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		AppUtil.PREF = 2;

		setupUI();
		// The config comes first; the saved card is looked up once it has loaded.
		new RetrievePaymentConfig().execute();
	}

	public void setupUI() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.recharge, null, false);
		frameLayout.addView(contentView, 0);

		mAmount = (EditText) findViewById(R.id.recharge_amount);
		mAmountLimits = (TextView) findViewById(R.id.recharge_amount_limits);
		mCardChoice = (RadioGroup) findViewById(R.id.recharge_card_choice);
		mSavedCardButton = (RadioButton) findViewById(R.id.recharge_saved_card);
		mNewCardLayout = (LinearLayout) findViewById(R.id.recharge_new_card_layout);
		mCardType = (Spinner) findViewById(R.id.recharge_card_type);
		mCardNumber = (EditText) findViewById(R.id.recharge_card_number);
		mExpirationMonth = (EditText) findViewById(R.id.recharge_expiration_month);
		mExpirationYear = (EditText) findViewById(R.id.recharge_expiration_year);
		mSecurityCode = (EditText) findViewById(R.id.recharge_security_code);
		mSaveCard = (CheckBox) findViewById(R.id.recharge_save_card);
		mFirstName = (EditText) findViewById(R.id.recharge_first_name);
		mLastName = (EditText) findViewById(R.id.recharge_last_name);
		mAddress1 = (EditText) findViewById(R.id.recharge_address1);
		mCity = (EditText) findViewById(R.id.recharge_city);
		mStateProvince = (EditText) findViewById(R.id.recharge_state_province);
		mPostalCode = (EditText) findViewById(R.id.recharge_postal_code);
		mCountry = (EditText) findViewById(R.id.recharge_country);
		mSubmit = (Button) findViewById(R.id.recharge_submit);

		// The new-card form shows only while "new card" is chosen.
		mCardChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mNewCardLayout.setVisibility(checkedId == R.id.recharge_saved_card ? View.GONE : View.VISIBLE);
			}
		});

		// Enabled once the payment config has loaded.
		mSubmit.setEnabled(false);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Shows the amount limits and the accepted card types of the config.
	 */
	private void applyConfig() {
		StringBuilder limits = new StringBuilder();
		if (mConfig.getMinimumAmount() != null) {
			limits.append(getString(R.string.recharge_amount_minimum, mConfig.getMinimumAmount()));
		}
		if (mConfig.getMaximumAmount() != null) {
			if (limits.length() > 0) {
				limits.append("\n");
			}
			limits.append(getString(R.string.recharge_amount_maximum, mConfig.getMaximumAmount()));
		}
		mAmountLimits.setText(limits.toString());
		mAmountLimits.setVisibility(limits.length() > 0 ? View.VISIBLE : View.GONE);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				mConfig.getCardTypes());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCardType.setAdapter(adapter);
	}

	/**
	 * Offers the saved card, checked, when there is one; otherwise only the new-card form shows.
	 */
	private void applySavedCard() {
		if (mSavedCard != null && mSavedCard.getSavedCardCode() != null && mSavedCard.getSavedCardCode().length() > 0) {
			mSavedCardButton.setText(getString(R.string.recharge_saved_card_format, mSavedCard.getCardType(),
					mSavedCard.getLastFour()));
			mCardChoice.setVisibility(View.VISIBLE);
			mCardChoice.check(R.id.recharge_saved_card);
		} else {
			mSavedCard = null;
			mCardChoice.setVisibility(View.GONE);
			mNewCardLayout.setVisibility(View.VISIBLE);
		}
		mSubmit.setEnabled(true);
	}

	/**
	 * Checks the form and starts the recharge: with the saved card when it is chosen, else with the
	 * new card and its billing address. The first field in error shows its message.
	 */
	private void submit() {
		Double amount;
		try {
			amount = Double.valueOf(mAmount.getText().toString().trim());
		} catch (NumberFormatException e) {
			showError(mAmount, getString(R.string.recharge_amount_required));
			return;
		}
		if (mConfig.getMinimumAmount() != null && amount < mConfig.getMinimumAmount()) {
			showError(mAmount, getString(R.string.recharge_amount_minimum, mConfig.getMinimumAmount()));
			return;
		}
		if (mConfig.getMaximumAmount() != null && amount > mConfig.getMaximumAmount()) {
			showError(mAmount, getString(R.string.recharge_amount_maximum, mConfig.getMaximumAmount()));
			return;
		}

		PaymentMethod paymentMethod = new PaymentMethod();
		if (mSavedCard != null && mCardChoice.getCheckedRadioButtonId() == R.id.recharge_saved_card) {
			paymentMethod.setSavedCardCode(mSavedCard.getSavedCardCode());
			new RechargeTask(amount, paymentMethod, null).execute();
			return;
		}

		EditText[] required = { mCardNumber, mExpirationMonth, mExpirationYear, mSecurityCode, mFirstName,
				mLastName, mAddress1, mCity, mStateProvince, mPostalCode, mCountry };
		for (EditText field : required) {
			if (field.getText().toString().trim().length() == 0) {
				showError(field, getString(R.string.recharge_field_required));
				return;
			}
		}
		String cardNumber = mCardNumber.getText().toString().trim();
		if (!isValidCardNumber(cardNumber)) {
			showError(mCardNumber, getString(R.string.recharge_card_number_invalid));
			return;
		}

		String firstName = mFirstName.getText().toString().trim();
		String lastName = mLastName.getText().toString().trim();
		paymentMethod.setCardholderName(firstName + " " + lastName);
		paymentMethod.setCardType((String) mCardType.getSelectedItem());
		paymentMethod.setCardNumber(cardNumber);
		paymentMethod.setExpirationMonth(Integer.valueOf(mExpirationMonth.getText().toString().trim()));
		paymentMethod.setExpirationYear(Integer.valueOf(mExpirationYear.getText().toString().trim()));
		paymentMethod.setSecurityCode(mSecurityCode.getText().toString().trim());
		paymentMethod.setSaveCard(mSaveCard.isChecked());

		Address2 address = new Address2();
		address.setFirstName(firstName);
		address.setLastName(lastName);
		address.setAddress1(mAddress1.getText().toString().trim());
		address.setCity(mCity.getText().toString().trim());
		address.setStateProvince(mStateProvince.getText().toString().trim());
		address.setPostalCode(mPostalCode.getText().toString().trim());
		address.setCountry(mCountry.getText().toString().trim());

		new RechargeTask(amount, paymentMethod, address).execute();
	}

	private void showError(EditText field, String message) {
		field.setError(message);
		field.requestFocus();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A card number is 12 to 19 digits whose Luhn checksum holds.
	 */
	private static boolean isValidCardNumber(String number) {
		if (!number.matches("[0-9]{12,19}")) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = number.charAt(i) - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	@Override
	public void onBackPressed() {
		currentPosition = -1;
		super.onBackPressed();
	}

	private class RetrievePaymentConfig extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(RechargeActivity.this)) {
				AppUtil.notConnectedToast(RechargeActivity.this);
				cancel(true);
			} else {
				// The card template code sits at the index of the selected server in server_url.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RechargeActivity.this);
				String serverUrl = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				for (int i = 0; i < serverUrls.length && i < cardCode.length; i++) {
					if (serverUrl.equals(serverUrls[i])) {
						mCardTemplateCode = cardCode[i];
					}
				}
				mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object o = null;
			try {
				o = AppUtil.sPxAPI.getPaymentConfig(RechargeActivity.this, mCardTemplateCode);
			} catch (PxException e) {
				Log.e(TAG + ".RetrievePaymentConfig.doInBackground", e.getMessage(), e);
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof PxException) {
				Toast.makeText(RechargeActivity.this, AppUtil.mapError(RechargeActivity.this,
						((PxException) result).getMessage()), Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(RechargeActivity.this, R.string.recharge_unavailable, Toast.LENGTH_LONG).show();
			} else {
				mConfig = (PaymentConfig) result;
				applyConfig();
				new RetrieveSavedCard().execute();
			}
		}
	}

	private class RetrieveSavedCard extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(RechargeActivity.this)) {
				AppUtil.notConnectedToast(RechargeActivity.this);
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object o = null;
			try {
				o = AppUtil.sPxAPI.getsavecarddetails(RechargeActivity.this);
			} catch (IOException e) {
				Log.e(TAG + ".RetrieveSavedCard.doInBackground", e.getMessage(), e);
				o = e;
			} catch (PxException e) {
				Log.e(TAG + ".RetrieveSavedCard.doInBackground", e.getMessage(), e);
				o = e;
			} catch (PxInvalidTokenException e) {
				Log.e(TAG + ".RetrieveSavedCard.doInBackground", e.getMessage(), e);
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof IOException || result instanceof PxException) {
				Toast.makeText(RechargeActivity.this, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
			}
			// Without a saved card (or when it could not be read) the new-card form is the way to pay.
			mSavedCard = result instanceof SavedCreditCardResponsePaymentMethod
					? (SavedCreditCardResponsePaymentMethod) result : null;
			applySavedCard();
		}
	}

	/**
	 * Pays the amount: with a billing address it is a new-card recharge, without one it uses the
	 * saved card. Success shows the amount recharged; OK then closes the screen.
	 */
	private class RechargeTask extends AsyncTask<Void, Void, Object> {
		private final Double mAmountValue;
		private final PaymentMethod mPaymentMethod;
		private final Address2 mAddress;
		private ProgressDialog mProgressDialog;

		RechargeTask(Double amount, PaymentMethod paymentMethod, Address2 address) {
			mAmountValue = amount;
			mPaymentMethod = paymentMethod;
			mAddress = address;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(RechargeActivity.this)) {
				AppUtil.notConnectedToast(RechargeActivity.this);
				cancel(true);
			} else {
				mSubmit.setEnabled(false);
				mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this, R.string.recharge_processing_label,
						R.string.recharge_processing_label, this);
				mProgressDialog.show();
				// A payment under way is not cancelled from the dialog.
				mProgressDialog.setCancelable(false);
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object o = null;
			try {
				if (mAddress == null) {
					o = AppUtil.sPxAPI.savedrecharge(RechargeActivity.this, mAmountValue, mPaymentMethod);
				} else {
					o = AppUtil.sPxAPI.recharge(RechargeActivity.this, mAmountValue, mPaymentMethod, mAddress);
				}
			} catch (PxException e) {
				Log.e(TAG + ".RechargeTask.doInBackground", e.getMessage(), e);
				o = e;
			} catch (PxInvalidInputsException e) {
				Log.e(TAG + ".RechargeTask.doInBackground", e.getMessage(), e);
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mSubmit.setEnabled(true);
			if (result instanceof PxInvalidInputsException) {
				Toast.makeText(RechargeActivity.this, ((PxInvalidInputsException) result).getMessage(),
						Toast.LENGTH_LONG).show();
			} else if (result instanceof PxException) {
				Toast.makeText(RechargeActivity.this, AppUtil.mapError(RechargeActivity.this,
						((PxException) result).getMessage()), Toast.LENGTH_LONG).show();
			} else if (result instanceof JSONObject) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RechargeActivity.this);
				builder.setTitle(R.string.success);
				builder.setMessage(getString(R.string.recharge_success_message, mAmountValue));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.create().show();
			} else {
				Toast.makeText(RechargeActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
			}
		}
	}
}
