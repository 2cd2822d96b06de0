/*
 * Shows a points dashboard with a spend progress bar, a status message and one button that either
 * opens a code screen or checks the user in to a store. Setup reads configuration resources and
 * starts an account lookup whose result animates the bar. When GPS is on, it also finds nearby
 * stores, from a saved location or from the first fix of a one-shot listener. A tap runs
 * CheckInProcess, whose reply saves the short card number and expiry in shared preferences and,
 * when it clears is_blocked, starts a countdown that rewrites the button each second. The
 * preference keys written here are read again on the next setup to restore or clear the check-in
 * state.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class DashboardScreen extends Fragment
{
	/**
	 * API level from which the code button opens QRScreen; on older devices it shows an alert
	 * instead.
	 */
	private static final int MIN_SUPPORTED_VERSION = 11;
	ImageView imgLogo;
	ImageView imgResult;
	Button btn_code;
	View v;
	TextView gen_msg;
	/**
	 * cal_checkin and dt_checkin hold a check-in deadline ten minutes ahead; cal1_checkin and
	 * dt1_checkin hold the moment it was taken, and setup compares a fresh now against the stored
	 * deadline.
	 */
	Calendar cal_checkin;
	Calendar cal1_checkin;
	Date dt_checkin;
	Date dt1_checkin;
	/**
	 * Maximum of the progress bar, read from the spend_maxvalue resource; also the target in the
	 * countdown message.
	 */
	int progbar_maxvalue;
	/**
	 * Only balances whose wallet code equals this value count toward total_points; it stays 0 when
	 * the resource is empty.
	 */
	int spend_wallet_code;
	/**
	 * Points threshold at or above which the countdown message replaces the generic one.
	 */
	int generic_required_percentage;
	/**
	 * A positive balance in this reward wallet switches the message to the reward label.
	 */
	int reward_wallet_code;
	/**
	 * Pads the countdown number to two characters, so 5 prints as " 5" and 12 as "12".
	 */
	private static final String FORMAT = "%2d";

	/**
	 * Target store for GPS check-ins; set only from the first entry of a nearby-store lookup, and
	 * kept across view rebuilds of this fragment.
	 */
	private Store mStore = null;
	/**
	 * Last non-empty nearby-store list; its first name labels the button, and null selects the
	 * generic label.
	 */
	private List<Store> mStores = null;
	private Location lastLocation;
	private AccountInformation mAccInfo;
	private LocationListener gpsLocationListener;
	private boolean isGPSEnabled = false;
	private LocationManager locationManager;
	private boolean is_barcode_enabled = false;
	Drawable img_Logo = null;
	Drawable check_in_Image = null;
	double total_points = 0;
	double mMaxDistance = 0.0;
	String shortCardNumber = null;
	/**
	 * Created with the fragment, so it posts to the looper of that thread; the animation thread
	 * sends every setProgress call through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Cleared by RetrieveAccountInformation on every outcome.
	 */
	private AsyncTask<Void, Void, Object> mTask;
	private String mLocationStoreGroupCode;
	/**
	 * Value the bar currently shows; the animation thread steps it by one toward
	 * progress_last_value.
	 */
	int progressValue = 0;
	int progress_last_value = 0;
	/**
	 * Countdown started by applytimer; while it is non-null, already-checked-in replies and store
	 * lookups leave is_blocked as it is.
	 */
	private CountDownTimer timer;
	ProgressBar progress_bar;
	/**
	 * Milliseconds until the check-in expires, taken from the last check-in reply; it sets the
	 * countdown length.
	 */
	private long auto_interval;
	/**
	 * Card number of the current token; saved on each tap and compared with the
	 * loc_printed_card_number preference after a store lookup.
	 */
	String printedCardNumber;
	private boolean is_checkin_clicked = false;
	Boolean is_blocked = false; // if it is false the check in button is enabled

	/**
	 * Runs for every new view, so fields keep their values from earlier views of the same fragment
	 * while views, listener and tasks are made anew.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		v = inflater.inflate(R.layout.dashboard_layout, container, false);

		initialUISetup();
		return v;
	}

	public void initialUISetup ()
	{

		Resources res = getResources();

		// Store group passed to every nearby-store lookup.
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(v.getContext());

		cal_checkin = Calendar.getInstance();
		cal1_checkin = Calendar.getInstance();
		// Snapshot of now, compared further down with the saved check-in deadline to drop an
		// expired check-in text.
		dt1_checkin = cal1_checkin.getTime();

		btn_code = (Button) v.findViewById(R.id.btn_code);

		// These resources must hold plain integers or decimals. Other text throws
		// NumberFormatException during setup; an empty wallet code is left at 0.
		progbar_maxvalue = Integer.parseInt(getResources().getString(R.string.spend_maxvalue));

		// Search radius passed unchanged to nearbyLocations.
		mMaxDistance = Double.parseDouble(getResources().getString(R.string.check_in_distance));
		if (!"".equals(getResources().getString(R.string.home_page_spend_wallet_code)) && getResources().getString(R.string.home_page_spend_wallet_code) != null)
		{
			spend_wallet_code = Integer.parseInt(getResources().getString(R.string.home_page_spend_wallet_code));
		}

		if (!"".equals(getResources().getString(R.string.home_page_reward_wallet_code)) && getResources().getString(R.string.home_page_reward_wallet_code) != null)
		{
			reward_wallet_code = Integer.parseInt(getResources().getString(R.string.home_page_reward_wallet_code));
		}

		generic_required_percentage = Integer.parseInt(getResources().getString(R.string.generic_required_percentage));
		// Requires AppUtil.sPxAPI to hold token info at setup, since the result is dereferenced at
		// once.
		printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();

		imgLogo = (ImageView) v.findViewById(R.id.img_logo);
		// The logo is made visible only when the flag is true; otherwise the layout's own
		// visibility stays.
		if (getResources().getBoolean(R.bool.is_logo_enabled))
		{
			imgLogo.setVisibility(v.VISIBLE);
		}

		// In barcode mode a tap opens QRScreen, and no check-in runs from the button.
		is_barcode_enabled = getResources().getBoolean(R.bool.is_barcode_enabled);

		// Enabled again on each setup, since a tap that opens QRScreen leaves it disabled.
		btn_code.setEnabled(true);

		if (is_barcode_enabled)
		{
			btn_code.setText(getResources().getString(R.string.barcode_button_label));

		}

		// No saved printed card number means no tapped check-in is on record, so the clicked flag
		// is reset and any leftover countdown stopped.
		if (AppUtil.getStringToPrefs(v.getContext(), "printed_card_number") == null)
		{
			is_checkin_clicked = false;
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}

		// Starts blocked; only a check-in result with a short card number, or a store lookup with
		// no timer, clears it and lets the countdown start.
		is_blocked = true;

		// get the generic message pos from the layout
		gen_msg = (TextView) v.findViewById(R.id.generic_message);

		try
		{
			// Drawables are found by name at runtime; getIdentifier returns 0 for an absent name,
			// getDrawable then throws NotFoundException, and the layout's default image is kept.
			int resID = res.getIdentifier("home_logo", "drawable", v.getContext().getPackageName());
			img_Logo = res.getDrawable(resID);
			imgLogo.setImageDrawable(img_Logo);
		}
		catch (Resources.NotFoundException e)
		{

		}
		try
		{
			int resID = res.getIdentifier("checkin_image", "drawable", v.getContext().getPackageName());
			check_in_Image = res.getDrawable(resID);
			btn_code.setBackgroundDrawable(check_in_Image);
		}
		catch (Resources.NotFoundException e)
		{

		}
		progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);

		// Runs asynchronously; mAccInfo, the bar and the message are filled in later by its
		// onPostExecute.
		new RetrieveAccountInformation(v).execute();
		// mStore is set only by a store lookup, so this sees the value left from an earlier view
		// of this fragment, or null on the first.
		if (mStore != null)
		{
			String short_Card_Number = AppUtil.sPxAPI.getShortCardNumberForLocation(v.getContext(), mStore.getCode());
			if (short_Card_Number == null)
				is_checkin_clicked = false;
		}
		// isGPSEnabled still holds its value from before this call (false on the first setup),
		// since it is read from the location manager only further down; a missing corp short card
		// number clears the corporate check-in flag.
		if (!isGPSEnabled)
		{
			String corp_short_Card_Number = AppUtil.sPxAPI.getShortCardNumberForLocation(v.getContext(), "corp");
			if (corp_short_Card_Number == null)
			{
				AppUtil.saveStringToPrefs(v.getContext(), "corporate_checkin", null);
			}
		}

		lastLocation = null;
		locationManager = (LocationManager) v.getContext().getSystemService(Context.LOCATION_SERVICE);

		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (isGPSEnabled)
		{
			// With GPS the ten-minute deadline is reset to 0, so the expiry check further down
			// does nothing in this mode.
			AppUtil.saveDateToPrefs(v.getContext(), "checkintime", 0);
			// A saved location is used first; only without one does the code ask for the best
			// known fix and register for GPS updates.
			lastLocation = AppUtil.getMyLastLocation(v.getContext());
			if (lastLocation == null)
			{
				locationManager = (LocationManager) v.getContext().getSystemService(Context.LOCATION_SERVICE);
				lastLocation = AppUtil.getBestLocation(v.getContext(), locationManager);
				gpsLocationListener = createListener(v);
				// Zero time and distance ask for every update; the listener removes itself after
				// its first fix, and onDestroyView removes it if none came.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
														0L,
														0.0f,
														gpsLocationListener);
			}

			// With no position yet, the listener looks the stores up when the first fix arrives.
			if (lastLocation != null)
				new GetNearbyLocations(lastLocation, v).execute();

		}
		else
		{
			// Without GPS the button offers the generic check-in, which the task sends with a null
			// store.
			btn_code.setEnabled(true);
			btn_code.setText(getResources().getString(R.string.checkin_button_label));
		}

		btn_code.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// Disabled at once so a second tap cannot start another task; a check-in result,
				// the countdown end, the alert path or the next setup enables it again.
				btn_code.setEnabled(false);
				if (is_barcode_enabled)
				{
					if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION)
					{
						startActivity(new Intent(getActivity(), QRScreen.class));
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setMessage(getResources().getString(R.string.barcode_alert_label));
						// The alert only informs; its OK button just closes it.
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick (DialogInterface dialog, int which)
							{
							}
						});

						builder.show();
						btn_code.setEnabled(true);
					}

				}
				else
				{
					// A ten-minute deadline is recorded only for check-ins without a known store;
					// setup later drops the saved check-in text once it has passed.
					if (!isGPSEnabled || mStore == null)
					{
						getCheckInTime();
					}
					is_checkin_clicked = true;
					// Read at the next setup; when absent, the countdown state is reset there.
					AppUtil.saveStringToPrefs(v.getContext(), "printed_card_number", printedCardNumber);

					// true shows the progress dialog and reports failures to the user as toasts.
					new CheckInProcess(v, true).execute();
				}
			}
		});

		if(!is_barcode_enabled)
		{
			// 0 means no deadline saved. Example: with a deadline ten minutes after the tap and
			// the view rebuilt twelve minutes after it, dt1_checkin is later, so the saved
			// check-in text is cleared.
			if (AppUtil.getDateToPrefs(v.getContext(), "checkintime") != 0)
			{
				dt_checkin = new Date(AppUtil.getDateToPrefs(v.getContext(), "checkintime"));
	
				if (dt1_checkin.getTime() > dt_checkin.getTime())
				{
					AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
				}
			}

			// A corporate check-in still flagged from before is requested again quietly, without a
			// dialog, so button and countdown come back; the store path does this from
			// GetNearbyLocations.
			if ((!isGPSEnabled || mStores == null) && AppUtil.getStringToPrefs(v.getContext(), "corporate_checkin") != null)
			{
				// For corporate checkin
				new CheckInProcess(v, false).execute();
			}
		}
	}

	// saves a check in time 10 minutes from now
	private void getCheckInTime ()
	{
		cal_checkin = Calendar.getInstance();
		cal1_checkin = Calendar.getInstance();
		cal_checkin.add(Calendar.MINUTE, 10);

		dt_checkin = cal_checkin.getTime();
		dt1_checkin = cal1_checkin.getTime();

		// Stored as epoch milliseconds under checkintime; 0 there means no deadline.
		AppUtil.saveDateToPrefs(v.getContext(), "checkintime", dt_checkin.getTime());
	}

	private void applyProgressBar (final ProgressBar pBar)
	{
		// Reset on each call so repeated account loads do not add up.
		total_points = 0;

		List<Balance> points = mAccInfo.getPointBalances();

		if (points != null)
		{
			// Balances of other wallets are ignored and several matching entries are summed; spend
			// wallet 3 with entries 20.5 and 30 gives 50.5.
			for (Balance balance: points)
			{
				if (spend_wallet_code == balance.getWalletCode().intValue())
				{
					total_points = total_points + balance.getBalance().doubleValue();
				}
			}
		}

		// The bar starts from the last stored total so the animation covers only the change.
		// Example: stored 40.0 and new total 55.7 start at 40 and step to 55, fifteen 30 ms steps,
		// about 450 ms.
		if (AppUtil.getStringToPrefs(v.getContext(), "last_update_value") != null)
		{
			progressValue = (int) Double.parseDouble(AppUtil.getStringToPrefs(v.getContext(), "last_update_value"));
			if (progressValue != (int) total_points)
			{
				AppUtil.saveStringToPrefs(v.getContext(), "last_update_value", Double.toString(total_points));
			}
		}

		// With nothing stored yet the new total is saved, and the bar animates from
		// progressValue's current value, 0 on a fresh fragment.
		if (AppUtil.getStringToPrefs(v.getContext(), "last_update_value") == null)
		{
			AppUtil.saveStringToPrefs(v.getContext(), "last_update_value", Double.toString(total_points));
		}
		// Fractions are truncated, so 55.7 points target 55.
		progress_last_value = (int) total_points;

		pBar.setProgress(progressValue);

		// Only one of the two loops does any work, depending on whether the new total is above or
		// below the start value; the thread ends once they match.
		Thread t = new Thread(new Runnable()
		{
			public void run ()
			{
				while (progressValue < progress_last_value)
				{
					progressValue = progressValue + 1;
					// Update the progress bar
					handler.post(new Runnable()
					{
						public void run ()
						{
							// Posted because views may only be changed on their own thread; the
							// runnable reads progressValue when it runs, so it can show a later
							// value.
							pBar.setProgress(progressValue);
						}
					});
					try
					{
						// Sleep for 30 milliseconds
						// Just to display the progress slowly
						Thread.sleep(30);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				while (progressValue > progress_last_value)
				{
					progressValue = progressValue - 1;
					// Update the progress bar
					handler.post(new Runnable()
					{
						public void run ()
						{
							pBar.setProgress(progressValue);
						}
					});
					try
					{
						// Sleep for 30 milliseconds
						// Just to display the progress slowly
						Thread.sleep(30);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}
		});

		t.start();
		pBar.setMax(progbar_maxvalue);
		// Uses total_points summed above, so it must come after that summation.
		displaygenericmessage();
	}

	/**
	 * Picks one text: the reward label if a reward balance applies, else a countdown once points
	 * reach generic_required_percentage, else the generic label.
	 */
	private void displaygenericmessage ()
	{
		// check total points is >= the required points for the countdown message
		boolean bool_points;
		boolean bool_rewards = false;

		List<Balance> rewards = mAccInfo.getRewardBalances();

		if (rewards != null)
		{
			for (Balance balance: rewards)
			{
				// The first matching wallet with a positive whole balance wins; a balance of 0.5
				// truncates to 0 and does not count.
				if (reward_wallet_code == balance.getWalletCode().intValue())
				{
					if (balance.getBalance().intValue() > 0)
					{
						bool_rewards = true;
						break;
					}
				}
			}
		}
		if (bool_rewards == true)
		{
			gen_msg.setText(getResources().getString(R.string.generic_reward_label));
		}
		else
		{
			// total_points > 0 keeps a zero balance off the countdown even when the threshold is 0
			// or below.
			if (total_points > 0 && total_points >= generic_required_percentage)
			{
				bool_points = true;
			}
			else
			{
				bool_points = false;
			}
			if (bool_points == true)
			{
				// Example: max 100, total 85.5 and threshold 80 give (int) 14.5, so the text shows
				// 14 points left.
				gen_msg.setText(getResources().getString(R.string.generic_countdown_label_prefix) + (int) (progbar_maxvalue - total_points) + getResources().getString(R.string.generic_countdown_label_suffix));
			}
			else
			{
				// The flag decides whether the maximum appears between prefix and suffix.
				if (getResources().getBoolean(R.bool.is_max_spend_value_required))
				{
					gen_msg.setText(getResources().getString(R.string.generic_label_prefix) + progbar_maxvalue + getResources().getString(R.string.generic_label_suffix));
				}
				else
				{
					gen_msg.setText(getResources().getString(R.string.generic_label_prefix) + getResources().getString(R.string.generic_label_suffix));
				}
			}
		}
	}

	/**
	 * Counts down auto_interval milliseconds in one-second ticks; auto_interval must be set first,
	 * as CheckInProcess does before calling this.
	 */
	public void applytimer ()
	{
		timer = new CountDownTimer(auto_interval, 1000)
		{
			@Override
			public void onTick (long millisUntilFinished)
			{
				// Ticks keep arriving after the fragment is detached; getActivity() would then be
				// null, so the tick is skipped.
				if (isAdded()) // check is added
				{

					StringBuilder sb = new StringBuilder();

					Boolean shortCodeInHeader = !getActivity().getString(R.string.shortcode_in_header).equalsIgnoreCase("0");
					String short_number = "";
					// The location short number is used when saved, else the general one;
					// CheckInProcess clears the location key after each check-in that returns a
					// short number.
					if (AppUtil.getStringToPrefs(v.getContext(), "loc_short_card_number") != null)
						short_number = AppUtil.getStringToPrefs(v.getContext(), "loc_short_card_number");
					else
						short_number = AppUtil.getStringToPrefs(v.getContext(), "short_card_number");

					String min_Prefix;

					String min_Suffix;

					// Whole minutes, truncated: 119,000 ms gives 1.
					long remain_time = (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
					String check_min = String.valueOf(remain_time);

					// With two or more digits a space follows the prefix; one digit gets its
					// leading space from FORMAT, so 12 gives "prefix 12" and 5 gives "prefix 5".
					if (check_min.toString().trim().length() > 1)
					{
						min_Prefix = getActivity().getString(R.string.checkin_expiration_label_prefix) + " ";
					}
					else
					{
						min_Prefix = getActivity().getString(R.string.checkin_expiration_label_prefix);
					}

					min_Suffix = getActivity().getString(R.string.checkin_expiration_label_suffix);

					// Under one minute the number switches to seconds with the seconds suffix;
					// 45,300 ms gives 0 minutes, then 45 seconds.
					if (remain_time < 1)
					{
						remain_time = (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

						String check_sec = String.valueOf(remain_time);

						if (check_sec.toString().trim().length() > 1)
						{
							min_Prefix = getActivity().getString(R.string.checkin_expiration_label_prefix) + " ";
						}
						else
						{
							min_Prefix = getActivity().getString(R.string.checkin_expiration_label_prefix);
						}
						min_Suffix = getActivity().getString(R.string.checkin_expiration_label_suffix_seconds);
					}

					// A throwaway TextView joins the plain strings with the sized span; only its
					// text is copied to the button.
					TextView tv = new TextView(v.getContext());
					SpannableString sizedShortNumber = new SpannableString(short_number);
					// The dimension's value is used directly as the size multiplier over the whole
					// short number.
					sizedShortNumber.setSpan(new RelativeSizeSpan(getResources().getDimension(R.dimen.checkincode_fontsize)), 0, sizedShortNumber.length(), 0);

					tv.append(getActivity().getString(R.string.check_in_header));
					tv.append("\n");
					tv.append("\n");
					// When the shortcode_in_header resource is anything other than "0", the number
					// line is left blank.
					tv.append(shortCodeInHeader ? "" : sizedShortNumber);
					tv.append("\n");
					tv.append("\n");
					tv.append(min_Prefix + String.format(FORMAT, remain_time) + min_Suffix);

					btn_code.setText(tv.getText());
					btn_code.setEnabled(false);
					is_blocked = true;
				}
			}

			@Override
			public void onFinish ()
			{
				// Like the ticks, the end can come after the fragment is detached.
				if (!isAdded())
					return;
				// The first store of the last lookup names the button; without GPS or stores the
				// generic label is used.
				if (isGPSEnabled && mStores != null)
				{
					btn_code.setText("Tap to check in to " + mStores.get(0).getName() + "!");
				}
				else
				{
					btn_code.setText(getResources().getString(R.string.checkin_button_label));

				}
				btn_code.setEnabled(true);
				is_blocked = false;

			}
		}.start();
	}

	/**
	 * Returns a one-shot listener: the first fix unregisters it, saves the position and starts a
	 * store lookup.
	 */
	private LocationListener createListener (final View v)
	{
		return new LocationListener()
		{
			@Override
			public void onLocationChanged (Location location)
			{

				// Removed first so later fixes cannot start more lookups.
				unregisterLocationListeners();
				lastLocation = location;
				AppUtil.updateMyLocation(v.getContext(), lastLocation.getLatitude(), lastLocation.getLongitude());

				// Looked up off the main thread, as at setup: the nearest store becomes the target.
				new GetNearbyLocations(lastLocation, v).execute();
				return;
			}

			@Override
			public void onStatusChanged (String provider, int status, Bundle extras)
			{

			}

			@Override
			public void onProviderEnabled (String provider)
			{

			}

			@Override
			public void onProviderDisabled (String provider)
			{

			}
		};
	}

	private void unregisterLocationListeners ()
	{
		// Nulling the field makes a second call do nothing.
		if (locationManager != null && gpsLocationListener != null)
		{
			locationManager.removeUpdates(gpsLocationListener);
			gpsLocationListener = null;
		}
	}

	@Override
	public void onDestroyView ()
	{
		// A listener still waiting for its first fix goes with the view; a new view registers again.
		unregisterLocationListeners();
		super.onDestroyView();
	}

	/**
	 * Fetches stores near one position on a worker thread, then on the main thread makes the first
	 * result the check-in target and brings the button and saved check-in state in line with it.
	 */
	private class GetNearbyLocations extends AsyncTask<Location, Void, Object>
	{
		private final Location mLocation;
		private final View mView;
		/**
		 * Written by doInBackground and read in onPostExecute; AsyncTask hands it across the two
		 * threads.
		 */
		List<Store> mLocations = null;

		public GetNearbyLocations (Location location, View v)
		{
			mLocation = location;
			this.mView = v;
		}

		@Override
		protected Object doInBackground (Location... locations)
		{
			try
			{
				// Radius and store group are read from the fragment when the task runs.
				mLocations = AppUtil.sPxAPI.nearbyLocations(this.mView.getContext(), mLocation.getLatitude(), mLocation.getLongitude(), mMaxDistance, null, mLocationStoreGroupCode);

				return null;

			}
			catch (Exception e)
			{
				// Any failure is returned, and onPostExecute then changes nothing, so the button
				// keeps its current text.
				return e;
			}
		}

		@Override
		protected void onPostExecute (Object result)
		{
			super.onPostExecute(result);
			if (!(result instanceof Exception))
			{

				// A null or empty list leaves mStores and mStore as they were.
				if (mLocations != null && mLocations.size() != 0)
				{

					mStores = mLocations;

					if (isGPSEnabled && !is_barcode_enabled)
					{
						// Text containing "minutes" is taken as a running countdown and left in
						// place.
						if (!btn_code.getText().toString().contains("minutes"))
						{
							btn_code.setText("Tap to check in to " + mLocations.get(0).getName() + "!");
						}

					}

					mStore = mStores.get(0);
					AppUtil.saveStringToPrefs(mView.getContext(), "store", mStore.getCode()); // save
																							// store
																							// code
																							// in the
																							// shared
																							// preference

					shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(mView.getContext(), mStore.getCode());
					// Barcode mode only records the store; in check-in mode the store's short card
					// number decides whether a check-in is resumed or a new one offered.
					if (!is_barcode_enabled)
					{
						if (shortCardNumber != null)
						{
							if (AppUtil.getStringToPrefs(v.getContext(), "loc_short_card_number") != null)
							{
								// Unblocked only when no countdown exists, so a running timer is
								// not doubled.
								if (timer == null)
									is_blocked = false;
								is_checkin_clicked = true;
								// Same card as the saved location check-in: the old countdown is
								// stopped and a quiet check-in refreshes the reply, which may
								// start a new one.
								if (printedCardNumber.equals(AppUtil.getStringToPrefs(v.getContext(), "loc_printed_card_number")))
								{
									if (timer != null)
									{
										timer.cancel();
										timer = null;
									}
									new CheckInProcess(mView, false).execute();
								}
							}
						}
						else
						{
							// No short number for this store: the saved check-in text is dropped
							// and the button offers a fresh check-in.
							AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
							is_checkin_clicked = false;
							btn_code.setText("Tap to check in to " + mLocations.get(0).getName() + "!");
							btn_code.setEnabled(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Loads account information behind a modal progress dialog; on success it stores the result
	 * and drives the progress bar and message.
	 */
	private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object>
	{
		private ProgressDialog mProgressDialog;
		private View mView;

		private RetrieveAccountInformation (View v)
		{
			mView = v;
		}

		@Override
		protected void onPreExecute ()
		{
			super.onPreExecute();

			mProgressDialog = AppUtil.showProgressDialog(mView.getContext(), R.string.loading_title_label, R.string.loading_title_label, this);
			// Neither back nor outside taps close the dialog; it goes only when the task ends or
			// is cancelled.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();

		}

		@Override
		protected void onCancelled ()
		{
			super.onCancelled();

			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			mTask = null;
		}

		@Override
		protected Object doInBackground (Void... params)
		{

			try
			{
				AccountInformation results = null;

				// A cancel before the call leaves the result null.
				if (!isCancelled())
				{
					results = AppUtil.sPxAPI.getAccountInformation(mView.getContext());
				}

				return results;
			}
			catch (IOException | PxException | PxInvalidTokenException e)
			{
				// Multi-catch types cannot be subclasses of one another, so each caught exception
				// matches exactly one instanceof branch below.
				return e;
			}
		}

		@Override
		protected void onPostExecute (Object result)
		{
			super.onPostExecute(result);

			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (result instanceof IOException)
			{
				Toast.makeText(mView.getContext(), ((IOException) result).getMessage(),
								Toast.LENGTH_LONG).show();
				mTask = null;
			}
			else if (result instanceof PxException)
			{
				Toast.makeText(mView.getContext(), ((PxException) result).getMessage(),
								Toast.LENGTH_LONG).show();
				mTask = null;
			}
			else if (result instanceof PxInvalidTokenException)
			{
				// An invalid token ends quietly, without a toast.
				mTask = null;
			}
			else
			{
				// Anything else is taken as the account object; a null from a cancelled fetch also
				// lands here.
				mAccInfo = (AccountInformation) result;
				mTask = null;
				// Must follow the assignment, since the bar and the message both read mAccInfo.
				applyProgressBar(progress_bar);
			}
		}
	}

	/**
	 * Requests a check-in, optionally behind a dialog, and turns the reply into saved preferences,
	 * button state and is_blocked, which decides whether the countdown starts.
	 */
	private class CheckInProcess extends AsyncTask<Void, Void, Object>
	{
		private ProgressDialog mProgressDialog;
		View mView;
		/**
		 * true for a user tap, showing the dialog and toasts; false for quiet re-checks from setup
		 * and store lookups.
		 */
		private boolean process_dialog = false;
		/**
		 * Set only for failures other than already-checked-in; picks the button reset path at the
		 * end.
		 */
		private boolean valid_exception = false;

		private CheckInProcess (View v, boolean check_process)
		{
			mView = v;
			process_dialog = check_process;
		}

		@Override
		protected void onPreExecute ()
		{
			super.onPreExecute();

			if (process_dialog)
			{
				mProgressDialog = AppUtil.showProgressDialog(mView.getContext(), R.string.checkin_title_label, R.string.loading_title_label, this);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			// Cancelling here means onCancelled, not onPostExecute, runs afterwards, and the
			// dialog is dismissed there.
			if (!AppUtil.isConnected(getActivity()))
			{
				AppUtil.notConnectedToast(getActivity());
				cancel(true);
			}
		}

		@Override
		protected void onCancelled ()
		{
			super.onCancelled();

			if (process_dialog && mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground (Void... params)
		{

			try
			{
				CheckinReply checkin;

				// With GPS the current mStore is sent, null if no lookup has succeeded; without
				// GPS the store is always null.
				if (isGPSEnabled)
				{

					checkin = AppUtil.sPxAPI.checkIn(mView.getContext(), mStore);
				}
				else
				{
					checkin = AppUtil.sPxAPI.checkIn(mView.getContext(), null);
				}

				return checkin;
			}
			catch (PxAlreadyCheckedInException e)
			{
				// Already-checked-in is logged at debug level and handled as a result, like a
				// reply.
				Log.d("Dashboard", e.getMessage(), e);
				return e;
			}
			catch (Exception e)
			{
				Log.e("Dashboard", e.getMessage(), e);
				return e;
			}
		}

		@Override
		protected void onPostExecute (Object result)
		{
			super.onPostExecute(result);

			if (process_dialog && mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			StringBuilder sb = new StringBuilder();

			// The view's context, as getActivity() is null once the user has left the screen.
			Boolean shortCodeInHeader = !mView.getContext().getString(R.string.shortcode_in_header).equalsIgnoreCase("0");

			if (result != null && result instanceof CheckinReply)
			{

				CheckinReply reply = (CheckinReply) result;
				String timeRemaining = " ";
				// Only a reply with a short card number unblocks the countdown.
				if (reply.getShortCardNumber() != null && reply.getShortCardNumber().length() > 0)
				{
					is_blocked = false;

					if (!isGPSEnabled)
					{
						shortCardNumber = reply.getShortCardNumber();
					}
					if (reply.getExpirationTime() != null && !reply.getExpirationTime().equals(""))
					{
						try
						{
							// The expiry text must carry a zone offset. Example: an expiry 15 min
							// 30 s ahead gives 930,000 ms, shown as 15 minutes, and the countdown
							// runs the full 930,000 ms.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
							Date date = format.parse(reply.getExpirationTime());
							long interval = date.getTime() - new Date().getTime();

							timeRemaining = interval / 1000 / 60 + "";
							auto_interval = interval;
						}
						catch (Exception e)
						{
							// On a parse failure the text keeps a blank and auto_interval keeps
							// its previous value.
							Log.e("Dashboard.beginCheckIn", "Unable to get checkin duration: " + e.getMessage());
						}
					}
				}
				// Same layout as the countdown text: header, blank line, short number or nothing,
				// blank line, expiry line.
				sb.append(mView.getContext().getString(R.string.check_in_header));
				sb.append("\n");
				sb.append("\n");
				sb.append(shortCodeInHeader ? "" : reply.getShortCardNumber());
				sb.append("\n");
				sb.append("\n");
				sb.append(mView.getContext().getString(R.string.checkin_expiration_label_prefix) + timeRemaining + mView.getContext().getString(R.string.checkin_expiration_label_suffix));

				if (reply != null && reply.getShortCardNumber() != null)
				{
					// Clearing the location keys makes the countdown show the general short number
					// saved next.
					AppUtil.saveStringToPrefs(mView.getContext(), "loc_short_card_number", null);
					AppUtil.saveStringToPrefs(mView.getContext(), "short_card_number", reply.getShortCardNumber());
					AppUtil.saveStringToPrefs(mView.getContext(), "printed_card_number", reply.getPrintedCardNumber());
					AppUtil.saveStringToPrefs(mView.getContext(), "loc_printed_card_number", null);

					if (!isGPSEnabled)
					{
						// Marks a corporate check-in so the next setup resumes it quietly.
						AppUtil.saveStringToPrefs(mView.getContext(), "corporate_checkin", "true");
					}
				}

			}
			else if (result != null && result instanceof PxAlreadyCheckedInException)
			{
				PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException) result;
				if (pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null && pxAlreadyCheckedInExceptionObject.getShortCardNumber().length() > 0)
				{
					// Unblocked only without an existing timer, so a running countdown is not
					// doubled.
					if (timer == null)
						is_blocked = false;

					String timeRemaining = pxAlreadyCheckedInExceptionObject.getExpiration() != null ? pxAlreadyCheckedInExceptionObject.getExpiration().toString() : " ";

					Log.v("Dashboard.beginCheckin()", "e.getExpiration: " + timeRemaining);
					if (pxAlreadyCheckedInExceptionObject.getExpiration() != null && pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date)
					{
						long interval = (pxAlreadyCheckedInExceptionObject.getExpiration().getTime() - new Date().getTime());
						timeRemaining = interval / 1000 / 60 + "";
						auto_interval = interval;

					}
					if (isGPSEnabled)
					{
						AppUtil.saveStringToPrefs(mView.getContext(), "printed_card_number", printedCardNumber);
					}
					else
					{
						AppUtil.saveStringToPrefs(mView.getContext(), "corporate_checkin", "true");
					}

					sb.append(mView.getContext().getString(R.string.check_in_header));
					sb.append("\n");
					sb.append("\n");
					sb.append(shortCodeInHeader ? "" : pxAlreadyCheckedInExceptionObject.getShortCardNumber());
					sb.append("\n");
					sb.append("\n");
					sb.append(mView.getContext().getString(R.string.checkin_expiration_label_prefix) + timeRemaining + mView.getContext().getString(R.string.checkin_expiration_label_suffix));
					AppUtil.saveStringToPrefs(mView.getContext(), "loc_short_card_number", null);
					AppUtil.saveStringToPrefs(mView.getContext(), "short_card_number", pxAlreadyCheckedInExceptionObject.getShortCardNumber());
				}
				else
				{
					// Without a short number nothing can be resumed, so the countdown stays off.
					is_blocked = true;

					PxAlreadyCheckedInException e = (PxAlreadyCheckedInException) result;

					if (process_dialog)
					{

						// A message containing "Already checked in" is shown as the max-limit
						// title instead of the raw text.
						if (e.getMessage().contains("Already checked in"))
						{
							is_checkin_clicked = false;
							Toast.makeText(mView.getContext(),
											mView.getResources().getString(R.string.max_limit_exceed_title),
											Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(mView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

					if (!isGPSEnabled)
					{
						AppUtil.saveStringToPrefs(mView.getContext(), "corporate_checkin", null);

					}

				}
			}

			else if (result != null && result instanceof Exception)
			{
				Exception e = (Exception) result;
				is_blocked = true;

				valid_exception = true;

				if (process_dialog)
				{
					// A NullPointerException from the check-in call is reported with the
					// already-checked-in title.
					if (result instanceof NullPointerException)
					{
						if (process_dialog)
						{
							is_checkin_clicked = false;
							Toast.makeText(mView.getContext(),
											mView.getResources().getString(R.string.already_checked_in_title),
											Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(mView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

				// A failed corporate check-in clears its flag so setup does not request it again.
				if (!isGPSEnabled)
				{
					AppUtil.saveStringToPrefs(mView.getContext(), "corporate_checkin", null);
				}
			}

			// Barcode mode leaves the button alone; otherwise it is reset, or restored from the
			// saved check-in text.
			if (!is_barcode_enabled)
			{
				if (valid_exception)
				{
					if (mStores != null)
					{
						// A visible countdown is kept, and the saved check-in text, if any, is put
						// back on the disabled button.
						if (!btn_code.getText().toString().contains("minutes"))
						{
							btn_code.setText("Tap to check in to " + mStores.get(0).getName() + "!");
							AppUtil.saveStringToPrefs(mView.getContext(), "checkin", null);
							btn_code.setEnabled(true);
						}
						else
						{
							if (AppUtil.getStringToPrefs(v.getContext(), "checkin") != null)
							{
								btn_code.setText(AppUtil.getStringToPrefs(v.getContext(), "checkin"));
								btn_code.setEnabled(false);
							}
						}

					}
					else
					{
						if (!btn_code.getText().toString().contains("minutes"))
						{
							btn_code.setText(mView.getResources().getString(R.string.checkin_button_label));
							AppUtil.saveStringToPrefs(mView.getContext(), "checkin", null);
							btn_code.setEnabled(true);
						}
						else
						{
							btn_code.setEnabled(false);
						}
					}
				}
				else
				{
					// sb is empty when no check-in text was built, as for an already-checked-in
					// reply without a short number or a null result; otherwise its text is saved
					// under checkin, which the error path above restores.
					if (sb.toString() != null && !sb.toString().equals(""))
					{
						AppUtil.saveStringToPrefs(mView.getContext(), "checkin", sb.toString());
					}
					else
					{
						if (mStores != null)
						{
							btn_code.setText("Tap to check in to " + mStores.get(0).getName() + "!");
						}
						else
						{
							btn_code.setText(mView.getResources().getString(R.string.checkin_button_label));
						}
						AppUtil.saveStringToPrefs(mView.getContext(), "checkin", null);
						btn_code.setEnabled(true);
					}
				}
			}

			// The countdown starts only when a branch above unblocked it, and auto_interval must
			// already hold the expiry.
			if (!is_blocked)
			{
				applytimer();
			}

		}
	}
}
