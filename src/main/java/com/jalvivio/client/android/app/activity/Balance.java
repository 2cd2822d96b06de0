/*
 * Shows the signed-in user's balances as an expandable list, one group per balance with its
 * expirations as children, and wires up the screen's buttons. Server work runs as AsyncTasks held
 * in a work queue: runQueue starts one only when mTask is null, and each queued task clears mTask
 * when it ends, with onPostExecute also calling runQueue so the next one starts. onCreate queues
 * the payment-config fetch, while onResume and pull-to-refresh queue a messages pull followed by
 * an account fetch. A successful account fetch rebuilds groupData and childData, which the adapter
 * reads directly, and then starts geofencing. Expanding the stored-value group can fetch user
 * information and send the user to recharge, to email editing or to email verification.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;
import com.jalvivio.client.android.json.MessageJSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//The app's main user screen. Displays the stored-value and rewards balances
//Top bar buttons: Home, Locations, Embedded browser (if enabled), plus a Messages button

@SuppressLint("NewApi")
public class Balance extends DrawerActivity implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = Balance.class.getSimpleName();

	/**
	 * Keys shared by the row maps and by the adapter's from-arrays in onCreate; a key put in a map
	 * but not listed there is never shown.
	 */
	private static final String NAME = "NAME";
	private static final String BALANCE = "BALANCE";
	private static final String EXPIRATION = "EXPIRATION";

	/**
	 * One map per balance row. The list is final and only cleared and refilled, because the
	 * adapter built in onCreate holds this same list.
	 */
	private final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

	/**
	 * Parallel to groupData: entry i holds the expiration rows of group i. addBalance appends to
	 * both in the same call, so the indexes stay aligned.
	 */
	private final List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	private ExpandableListView expandList;

	private SimpleExpandableListAdapter mAdapter;

	private AccountInformation mAccInfo;

	/**
	 * Tasks waiting to run. mTask is the one currently running, or null when none is, and that
	 * null is what lets runQueue start the next.
	 */
	private WorkQueue<AsyncTask<Void, Void, Object>> mQ;
	private AsyncTask<Void, Void, Object> mTask;

	private PopupWindow mpopup;

	private View popUpView;

	/**
	 * Static, so shared by every instance of this screen. When set, they hold the time of the last
	 * check and let the account and message tasks skip a fetch made too soon after it.
	 */
	private static Calendar sCheckAccountInformation;
	private static Calendar sCheckMessages;
	private ToggleButton select;
	/**
	 * Counts re-queued payment-config fetches; it is reset to 0 once the limit is reached.
	 */
	private int mRetryCountPaymentConfiguration = 0;

	SwipeRefreshLayout swipeLayout;

	/**
	 * Read from a boolean resource in initialUISetup. It is unboxed in addAccountInformation, so
	 * initialUISetup must run first.
	 */
	Boolean are_multiple_accounts_allowed;

	private static final long THREE_MINUTES = 3 * 60 * 1000;
	private static final long TEN_MINUTES = 10 * 60 * 1000;

	private UserInformation userInfo = null;
	/**
	 * Set when back is pressed, so a refresh still waiting on its delay does not queue new work.
	 */
	private boolean setRefreshAction = false;
	private boolean check_settings = false;
	/**
	 * Becomes true once the notification dialog has been built, so the account task shows it at
	 * most once per instance.
	 */
	private boolean alertDialog_visibility = false;
	/**
	 * Index of the group named "Stored Value", or -1 when there is none or the list is stale. The
	 * expand listener does nothing while it is -1.
	 */
	private int storedvalue_position = -1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The queue must exist before anything is queued below and before onResume adds to it.
		mQ = new WorkQueue<AsyncTask<Void, Void, Object>>();

		// Restores the API object saved by onSaveInstanceState, before any queued task uses it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
		}

		// Register GCM_Channel
		Log.i(this.toString(), "Attempting to opt into push");
		AppUtil.registerBackground(BaseAndroidApp.getAppContext());

		// Must come before runQueue, because runQueue calls select.setPressed and select is only
		// assigned in initialUISetup.
		initialUISetup();

		// runQueue below starts this task straight away; tasks that onResume queues later wait
		// while it is still running.
		mQ.add(new RetrievePaymentConfigurationTask());

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		// Setup refresh listener which triggers new data loading
		swipeLayout.setOnRefreshListener(this);

		// Configure the refreshing colors
		swipeLayout.setColorScheme(android.R.color.black, android.R.color.white, android.R.color.darker_gray,
				android.R.color.black);

		// Runs the queued tasks
		runQueue();

		// Built after runQueue and still in time: task callbacks run on the main thread only after
		// onCreate returns, and RetrieveAccountInformation checks mAdapter for null anyway. Groups
		// show NAME and BALANCE, and children show EXPIRATION.
		mAdapter = new SimpleExpandableListAdapter(this, groupData, R.layout.points_item, new String[] { NAME,
				BALANCE }, new int[] { R.id.points_name, R.id.points_balance }, childData, R.layout.expiration_item,
				new String[] { EXPIRATION }, new int[] { R.id.expiration });

		expandListUIsetup(groupData);
	}

	/**
	 * The groupData parameter is not read here; the adapter already holds the field's list.
	 */
	private void expandListUIsetup(final List<Map<String, String>> groupData) {
		expandList = (ExpandableListView) findViewById(android.R.id.list);

		expandList.setAdapter(mAdapter);

		expandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(final int groupPosition) {
				// Expanding the stored-value group collapses group 0 and, when recharge is
				// enabled, starts RetrieveUserInformation directly rather than through the queue.
				if (storedvalue_position >= 0) {
					if (groupPosition == storedvalue_position) {
						expandList.collapseGroup(0);

						String isRecharge = getString(R.bool.is_recharge_enabled);
						// new Boolean(String) gives true only for "true" in any letter case; any
						// other text gives false.
						Boolean isRechargeEnabled = new Boolean(isRecharge);
						if (isRechargeEnabled) {
							new RetrieveUserInformation().execute();
						}
					}
				}
			}
		});

		expandList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {

			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				// Enables pull-to-refresh only while the list's first child starts at or below the
				// top edge. For example, a top of -20 after scrolling disables it, so a downward
				// drag scrolls the list instead of refreshing.
				int topRowVerticalPosition = (expandList == null || expandList.getChildCount() == 0) ? 0 : expandList
						.getChildAt(0).getTop();
				swipeLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});
	}

	@Override
	public void onRefresh() {

		// The refresh spinner runs for a fixed five seconds before any work is queued; the queued
		// tasks show their own progress.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				swipeLayout.setRefreshing(false);

				// Cleared until fillData rebuilds the list, so expanding a group in the meantime
				// cannot start a recharge.
				storedvalue_position = -1;

				if (!setRefreshAction) {
					// Adds tasks to the queue
					mQ.add(new PullMessages());
					mQ.add(new RetrieveAccountInformation());
					runQueue();
				}
			}
		}, 5000);

	}

	/* sets the varies features available to a user */
	private void fillData(final AccountInformation acctInfo) {
		// Both lists are cleared even when acctInfo is null, which empties the list on screen.
		groupData.clear();
		childData.clear();

		// Groups appear in this order: stored value, charge, each reward, then each point balance;
		// a null balance or a null list is skipped.
		if (acctInfo != null) {

			// Adds the default stored value balance
			addBalance(acctInfo.getStoredValueBalance());

			// Adds the charge balance (addBalance skips it when null)
			addBalance(acctInfo.getChargeBalance());

			// Creates a list container to account for all the reward points
			List<com.jalvivio.client.android.api.Balance> rewards = acctInfo.getRewardBalances();

			// Loops through all the reward points if applicable and gets their balances
			if (rewards != null) {
				for (com.jalvivio.client.android.api.Balance balance : rewards) {
					addBalance(balance);
				}
			}

			List<com.jalvivio.client.android.api.Balance> points = acctInfo.getPointBalances();

			if (points != null) {
				for (com.jalvivio.client.android.api.Balance balance : points) {
					addBalance(balance);
				}
			}

			// Runs last and reads mAccInfo, so the caller must assign mAccInfo before calling
			// fillData.
			addAccountInformation();
		}
	}

	/**
	 * Displays current user information
	 */
	private void addAccountInformation() {
		LinearLayout accountDetailsLayout = (LinearLayout) findViewById(R.id.account_information);
		LinearLayout accountDetails = (LinearLayout) findViewById(R.id.accountdetails);
		LinearLayout accountdetails_Switch = (LinearLayout) findViewById(R.id.accountdetails_switch);
		TextView cardList = (TextView) findViewById(R.id.card_list);
		TextView cardlist_Switch = (TextView) findViewById(R.id.card_list_switch);
		TextView tier = (TextView) findViewById(R.id.tier);

		accountDetailsLayout.setVisibility(View.VISIBLE);

		// Retrieve printed card number from AppUtil and display it to the user
		String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
		// The same label and number go into both card views, because which of the two containers
		// is shown depends on are_multiple_accounts_allowed below.
		cardList.setText(getResources().getString(R.string.printedCardNumber_label) + "\n " + printedCardNumber);
		cardlist_Switch.setText(getResources().getString(R.string.printedCardNumber_label) + "\n " + printedCardNumber);

		// UI click listener Account details
		if (are_multiple_accounts_allowed) {
			accountDetails.setVisibility(View.VISIBLE);

			accountDetails.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Balance.this.startActivity(new Intent(Balance.this, AddCard.class));
				}
			});

		} else {
			accountdetails_Switch.setVisibility(View.VISIBLE);

			accountdetails_Switch.setOnClickListener(null);

			accountdetails_Switch.setClickable(false);
		}

		// Reads the field mAccInfo rather than fillData's argument; they are the same object when
		// called from RetrieveAccountInformation.
		tier.setText(getResources().getString(R.string.tier_label) + "\n " + mAccInfo.getTierLabel());

	}

	private void addBalance(final com.jalvivio.client.android.api.Balance balance) {
		// i starts at 0 on every call and reaches 1 before the check below, so a "Stored Value"
		// match sets storedvalue_position to i - 1 = 0.
		int i = 0;
		if (balance != null) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			curGroupMap.put(BALANCE, balance.getBalance().toString());

			// Checking to see which label to use based on what is allowed for the project
			if (balance.getLongName() != null && !balance.getLongName().isEmpty()) {
				curGroupMap.put(NAME, balance.getLongName());
			} else {
				curGroupMap.put(NAME, balance.getName());
			}

			i++;

			// An exact, case-sensitive match against the displayed name, so a stored-value balance
			// shown under a different long name is not marked.
			if (curGroupMap.get(NAME).contentEquals("Stored Value")) {
				storedvalue_position = i - 1;
			}

			List<Expiration> expirations = balance.getExpirations();
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			if (expirations != null) {
				for (Expiration exp : expirations) {
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					// Amounts greater than one read 'expire', anything else reads 'expires'
					BigDecimal amount = exp.getAmount();
					String expirationDate = exp.getExpirationDate().toString();

					String suffix = "s";

					// Example: 5 compares greater than 1 and gives "5 expire on <date>"; 1 and 0.5
					// do not, giving "1 expires on <date>".
					if (amount.compareTo(new BigDecimal(1)) > 0) {
						suffix = "";
					}

					curChildMap.put(EXPIRATION, amount.toString() + " expire" + suffix + " on " + expirationDate);
				}
			}
			// Added even when there are no expirations, so childData keeps exactly one entry per
			// group.
			childData.add(children);
		}
	}

	/*start geofence to retrieve locations*/
	public void startGeofence() {

		/*if setting exists*/
		if (AppUtil.getStringToPrefs(Balance.this, "location_geofence") != null) {
			/*if setting equals true*/
			if (AppUtil.getStringToPrefs(Balance.this, "location_geofence").equals("true")) {
				check_settings = true;
			} else {
				check_settings = false;
			}

		}
		/*setting doesn't exist*/
		else {
			check_settings = true;
		}

		// A missing "location_geofence" preference counts as enabled, "true" enables it, and any
		// other stored value disables it; Geofencing receives the result.
		Geofencing geofence = new Geofencing(Balance.this, check_settings);
		geofence.startGeofence();

	}

	/**
	 * 
	 * Sets up the top bar: 1) Home button (direct to Home screen) 2) Location button (direct to the locations screen) 3) Embedded browser button, if enabled,
	 * and the Messages button, which directs to the messages feed
	 */
	@SuppressWarnings("deprecation")
	public void initialUISetup() {

		// Inherited field, reset to -1 here and again in onResume.
		currentPosition = -1;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added at index 0 of frameLayout so that it sits beneath
		// later children.
		View contentView = inflater.inflate(R.layout.balance, null, false);

		RelativeLayout balance_topbar = (RelativeLayout) contentView.findViewById(R.id.balance_topbar);
		balance_topbar.setVisibility(RelativeLayout.GONE);

		frameLayout.addView(contentView, 0);

		String isTier = getString(R.bool.is_tier_enabled);
		Boolean isTierEnabled = new Boolean(isTier);

		// Only the tier row is hidden; addAccountInformation still writes the tier text into it.
		if (isTierEnabled == false) {
			View tierLayout = findViewById(R.id.tier_layout);
			tierLayout.setVisibility(LinearLayout.GONE);
		}

		Button btn = (Button) findViewById(R.id.homebtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				startActivity(new Intent(Balance.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Preference "2" opens the map and "3" the details screen; any other value,
				// including a missing one, opens the list.
				String location_pref = AppUtil.getStringToPrefs(Balance.this, "locations_tab");

				if ("2".equals(location_pref)) {
					startActivity(new Intent(Balance.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				} else if ("3".equals(location_pref)) {

					startActivity(new Intent(Balance.this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				} else {
					startActivity(new Intent(Balance.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			}
		});

		// The account toggle stands for this screen, so it is kept pressed and unclickable;
		// runQueue and onResume press it again.
		select = (ToggleButton) findViewById(R.id.accountbtn);
		select.setPressed(true);
		select.setClickable(false);

		// Embedded browser button, shown only when enabled
		Button btn2 = (Button) findViewById(R.id.embeddedbrowserbtn);
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		Boolean isBrowserEnabled = new Boolean(isBrowser);

		if (isBrowserEnabled) {
			// Displays the Embedded Web View Button
			btn2.setVisibility(View.VISIBLE);

			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					URLValidation urlValidator = new URLValidation(Balance.this);

					if (urlValidator.validateUrl()) {
						startActivity(new Intent(Balance.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}

				}
			});
		}

		popUpView = getLayoutInflater().inflate(R.layout.account_context_menu, null);

		mpopup = new PopupWindow(popUpView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

		mpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mpopup.dismiss();
			}
		});

		Button btn3 = (Button) findViewById(R.id.messages_button);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(Balance.this, Messages.class);
				Bundle extras = new Bundle();
				// Until the account has loaded, the username the messages were pulled with
				extras.putString("username", mAccInfo != null ? mAccInfo.getUsername() : AppUtil.sPxAPI.getTokenInfo().getUsername());
				intent.putExtras(extras);
				startActivity(intent);

			}
		});

		// btn1 here is the inherited field, not the local btn1 above that opens the locations
		// screen.
		this.btn1.setVisibility(RelativeLayout.VISIBLE);
		are_multiple_accounts_allowed = getResources().getBoolean(R.bool.are_multiple_accounts_allowed);

		if (are_multiple_accounts_allowed) {
			// Adding another card is only offered when multiple accounts are allowed
			this.btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View arg0) {
					// The "addcard" flag is written before AddCard opens.
					AppUtil.saveStringToPrefs(getApplicationContext(), "addcard", "true");
					Balance.this.startActivity(new Intent(Balance.this, AddCard.class));
				}
			});
		} else {
			// Hides the button so the user is not able to click on it
			this.btn1.setVisibility(View.INVISIBLE);
		}

	}

	private void showAlertDialog() {
		// Both dialog buttons set "dialog_Shown" in this preferences file, so once either is
		// pressed the dialog is not shown again while that flag stays set.
		SharedPreferences preferences = getSharedPreferences("PREFERENCE", this.MODE_PRIVATE);
		boolean dialog_Shown = preferences.getBoolean("dialog_Shown", false);
		if (!dialog_Shown) {
			alertDialog();
		}
	}

	private void alertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(getResources().getString(R.string.gcm_dialog_title));

		// Setting Dialog Message
		alertDialog.setMessage(getResources().getString(R.string.gcm_dialog_label));

		// Not cancelable, so it closes only through YES or NO, and each of those records the
		// choice.
		alertDialog.setCancelable(false);

		alertDialog_visibility = true;

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// apply writes to disk in the background; the in-memory value is updated at once.
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("dialog_Shown", true).apply();
				AppUtil.saveStringToPrefs(Balance.this, "gcm_checkbox_mode", "true");
			}
		});
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("dialog_Shown", true).apply();
				AppUtil.saveStringToPrefs(Balance.this, "gcm_checkbox_mode", "false");
			}
		});

		// Calling the Alert Dialog
		alertDialog.show();
	}

	private void rechargeAccount(UserInformation userInfo) {
		// Checked in order. A missing email sends the user to EditAccount first; then a known
		// verified flag decides. Any other case, including a null userInfo, null fields or an
		// unknown flag, logs and still opens RechargeActivity.
		if (userInfo != null && userInfo.getFields() != null && userInfo.getFields().getEmail() == null) {
			// If email is null, silently direct user to Edit Account screen passed in an extra to indicate that we
			// should notify them about the field requirement

			Intent intent = new Intent(this, EditAccount.class);
			intent.putExtra("ENF", "nf");
			startActivity(intent);
		} else if (userInfo != null && userInfo.getFields() != null && userInfo.getFields().getEmailVerified() != null) {
			// If email is verified, allow them in
			if (userInfo.getFields().getEmailVerified()) {
				startActivity(new Intent(this, RechargeActivity.class));
			}
			// Else tell them their email is unverified and ask if its okay to send the verification email now
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(getString(R.string.recharge_unverified_email_title));
				builder.setMessage(getString(R.string.recharge_unverified_email_message));
				// Send the verification email..
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Started directly, outside the work queue.
						new SendVerificationEmail().execute();
						dialog.dismiss();
					}
				});
				// Don't send the verification email - tell them they cannot continue
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(Balance.this, R.string.recharge_unverified_email_cannot_continue, Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		} else {
			Log.e(TAG + ".rechargeAccount", "userInfo was null");
			startActivity(new Intent(this, RechargeActivity.class));
		}

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Serialized so that onCreate can restore it when the activity is recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	/**
	 * Called from onCreate, onResume and onRefresh and after each queued task ends; it does
	 * nothing while a task runs or when the queue is empty. Example: with payment config running
	 * and two tasks queued, its finish sets mTask to null and calls this, which starts
	 * PullMessages.
	 */
	public void runQueue() {

		// Starts the next queued task only when no task is running
		if (mTask == null) {
			select.setPressed(true);

			if (mQ.isEmpty() == false) {
				mTask = mQ.poll();
				mTask.execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		currentPosition = -1;
		select.setPressed(true);
		// Adds tasks to the queue
		mQ.add(new PullMessages());
		mQ.add(new RetrieveAccountInformation());
		runQueue();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// force the layout to portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		// Stops a pending onRefresh runnable from queueing tasks after the screen is left.
		setRefreshAction = true;

		// cancel any running tasks
		if (mTask != null) {
			// A task cancelled this way gets onCancelled, which clears mTask but does not call
			// runQueue.
			mTask.cancel(true);
		}

		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		storedvalue_position = -1;

	}

	// Retrieves the account information of the logged-in user
	private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object> {

		/**
		 * Built in onPreExecute and dismissed by whichever of onCancelled or onPostExecute runs.
		 */
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				// cancel in onPreExecute does not stop doInBackground from running. It makes
				// onCancelled run instead of onPostExecute, which is why doInBackground checks
				// isCancelled.
				cancel(true);
			} else {
				if (sCheckAccountInformation != null) {
					Calendar rightNow = Calendar.getInstance();
					// Example: a last check 4 minutes ago is under ten minutes, so the fetch is
					// cancelled; at 12 minutes it goes ahead.
					if (rightNow.getTimeInMillis() - sCheckAccountInformation.getTimeInMillis() < TEN_MINUTES) {
						cancel(true);
					}
				}
				// The dialog is still created after a cancel above, and onCancelled then dismisses
				// it.
				mProgressDialog = AppUtil.showProgressDialog(Balance.this, R.string.loading_title_label, R.string.loading_title_label, this);
				// Showing a dialog on a finishing activity can fail, so showing is skipped in that
				// case.
				if (!Balance.this.isFinishing()) {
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
		}

		@Override
		protected Object doInBackground(final Void... params) {
			AccountInformation info = null;
			// Returns either the AccountInformation or the caught exception and never throws;
			// onPostExecute sorts the result by type.
			Object results;
			try {
				if (!isCancelled()) {
					info = AppUtil.sPxAPI.getAccountInformation(Balance.this);
				}
				results = info;
			} catch (IOException e) {
				results = e;
			} catch (PxException e) {
				results = e;
			} catch (PxInvalidTokenException e) {
				results = e;
			}
			return results;
		}

		@Override
		protected void onPostExecute(final Object result) {

			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;

				// Reached only when a progress dialog was showing, which means onPreExecute took
				// the connected branch.
				if (!alertDialog_visibility) {
					showAlertDialog();
				}
			}

			String accountMessage = "";
			String resultMessage = AppUtil.sPxAPI.returnAccountStatus();
			// Takes the value of the first comma-separated field. For text such as
			// "a":"SUCCESS","b":"x","c":"ACTIVE", it splits at the commas, takes the part after
			// the first colon and strips the quotes, giving SUCCESS. INVALID_STATUS then uses the
			// second field's value and SUCCESS the third's.
			String checkMessage = resultMessage.split(",")[0].split(":")[1].toString().replace("\"", "");

			if (checkMessage.toUpperCase().equals("INVALID_STATUS")) {
				accountMessage = resultMessage.split(",")[1].split(":")[1].toString().replace("\"", "");

			} else if (checkMessage.toUpperCase().equals("SUCCESS")) {
				accountMessage = resultMessage.split(",")[2].split(":")[1].toString().replace("\"", "");
			}

			// Every branch clears mTask and calls runQueue, so a failed fetch does not hold up the
			// tasks queued behind it.
			if (result instanceof IOException) {
				Toast.makeText(Balance.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();

				mTask = null;
				runQueue();
			} else if (result instanceof PxException) {
				if (accountMessage != "") {
					if (accountMessage.toUpperCase().equals("TERMINATED")) {
						Toast.makeText(Balance.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
					} else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
						Toast.makeText(Balance.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Balance.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				mTask = null;
				runQueue();
			} else if (result instanceof PxInvalidTokenException) {
				// An invalid token shows nothing here; the queue simply continues.
				mTask = null;
				runQueue();
			} else {
				if (accountMessage != "") {
					if (accountMessage.toUpperCase().equals("TERMINATED")) {
						Toast.makeText(Balance.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
					} else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
						Toast.makeText(Balance.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
					}
				}
				// Assigned before fillData because addAccountInformation reads mAccInfo. A null
				// result casts without error and leads fillData to empty the list.
				mAccInfo = (AccountInformation) result;
				fillData(mAccInfo);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				mTask = null;

				// Actions...
				runQueue();
				// Runs after runQueue has started the next task, so geofencing does not wait for
				// it.
				startGeofence();
			}

		}

	}

	private class RetrievePaymentConfigurationTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Stays null if the selected server matches none of the first three server_url entries.
		 */
		private String mCardTemplateCode;

		private PaymentConfig mConfig;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				cancel(true);
			} else {

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Balance.this);

				// Falls back to the default server string when "server_key" has never been saved.
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));

				String[] cardCode = getResources().getStringArray(R.array.card_template_code);

				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// Picks the card template code matching the selected server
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

			mTask = null;
		}

		@Override
		protected Object doInBackground(final Void... params) {
			Object result = null;

			try {
				// Stored in a field rather than returned, so a null return means no error. Only
				// PxException is caught.
				mConfig = AppUtil.sPxAPI.getPaymentConfig(Balance.this, mCardTemplateCode);
			} catch (PxException e) {
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);

			if (result != null && result instanceof Exception) {
				Log.e(TAG, result.toString());

				// Continue to do our pulls,this one failed
				mTask = null;
				runQueue();
			} else {

				// No payment config (or recharge disabled) - retry the getPaymentConfig call
				if (mConfig == null || !getResources().getBoolean(R.bool.is_recharge_enabled)) {
					// Make sure we don't exceed the max retry count
					if (mRetryCountPaymentConfiguration < 2) {
						// Added behind any tasks already queued, so it runs after them.
						mQ.add(new RetrievePaymentConfigurationTask());
						mRetryCountPaymentConfiguration++;
					}
					// else... clear the retry count and just continue the app
					else {
						mRetryCountPaymentConfiguration = 0;
					}
				}

				mTask = null;
				runQueue();

			}
		}

	}

	private class PullMessages extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				cancel(true);
			} else {
				if (sCheckMessages != null) {
					Calendar rightNow = Calendar.getInstance();
					// Same kind of throttle as the account task, with a three-minute window.
					// Unlike that task, doInBackground here does not check isCancelled.
					if (rightNow.getTimeInMillis() - sCheckMessages.getTimeInMillis() < THREE_MINUTES) {
						cancel(true);
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mTask = null;
		}

		@Override
		protected Object doInBackground(final Void... params) {
			// Returns the parsed list, which is empty when the response is null or has no
			// "messages" key, or else the caught exception.
			List<Message> messages = new ArrayList<Message>();
			Object results = null;
			try {
				// Uses the token's username, the same one the Messages button passes while
				// mAccInfo is not yet loaded.
				JSONObject json = AppUtil.sPxAPI.getMyMessages(Balance.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
				if (json != null && json.has("messages")) {
					JSONArray array = json.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						messages.add(MessageJSON.fromJSON(array.getJSONObject(i)));
					}
				}
				results = messages;

			} catch (PxException e) {
				results = e;
			} catch (JSONException e) {
				results = e;
			}

			return results;
		}

		@Override
		protected void onPostExecute(final Object results) {

			super.onPostExecute(results);

			if (results == null) {
				mTask = null;
				runQueue();
			} else {
				if (results != null) {
					if (results instanceof Exception) {
						Toast.makeText(Balance.this, ((Exception) results).getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Button btn = (Button) findViewById(R.id.messages_button);
						// Hidden first and shown again only for a non-empty list, so with zero
						// messages the button stays hidden and the "none" label is set on a hidden
						// button.
						btn.setVisibility(View.GONE);

						if (((List<Message>) results).size() > 0) {

							btn.setVisibility(View.VISIBLE);

							// Example: 1 gives "1 " plus the singular label, and 4 gives "4 " plus
							// the plural label.
							if (((List<Message>) results).size() == 1) {
								btn.setText(((List<Message>) results).size() + " " + getResources().getString(R.string.messages_button_label_singular));
							} else {
								btn.setText(((List<Message>) results).size() + " " + getResources().getString(R.string.messages_button_label_plural));
							}
						} else {
							btn.setText(R.string.messages_button_label_none);
						}
					}
				}
				// Updates the tasks
				mTask = null;
				runQueue();

			}
		}

	}

	/**
	 * Started directly from the group-expand listener rather than through the queue, yet its
	 * callbacks still set mTask to null and call runQueue.
	 */
	private class RetrieveUserInformation extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Balance.this, R.string.loading_title_label, R.string.loading_title_label, this);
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
		protected Object doInBackground(final Void... params) {
			Object results = null;
			try {
				if (!isCancelled()) {
					// isCancelled covers a cancel made in onPreExecute when the device is offline.
					results = AppUtil.sPxAPI.getUserInformation(Balance.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
				}
			} catch (IOException e) {
				results = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			} catch (PxException e) {
				results = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			} catch (PxInvalidTokenException e) {
				results = e;
				Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
			}
			return results;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof IOException) {
				Toast.makeText(Balance.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue();
			} else if (result instanceof PxException) {
				Toast.makeText(Balance.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue();
			} else if (result instanceof PxInvalidTokenException) {
				mTask = null;
				runQueue();
			} else {
				// Kept in the field as well as passed on; rechargeAccount handles a null result
				// itself.
				userInfo = (UserInformation) result;
				rechargeAccount((UserInformation) result);
				mTask = null;
				runQueue();
			}
		}
	}

	private class SendVerificationEmail extends AsyncTask<Void, Void, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				cancel(true);
			} else {
				Toast.makeText(Balance.this, R.string.recharge_notification_sending_email, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Object doInBackground(final Void... params) {
			Object results = null;
			try {
				// Any exception is caught and returned, so onPostExecute shows its message instead
				// of the task failing.
				results = AppUtil.sPxAPI.sendVerificationEmail(Balance.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
			} catch (Exception e) {
				results = e;
			}
			return results;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result instanceof Exception) {
					Exception exception = (Exception) result;
					Toast.makeText(Balance.this, exception.getMessage(), Toast.LENGTH_LONG).show();
				} else if (result instanceof String) {
					String emailMessage = (String) result;
					// An empty reply shows nothing. Otherwise the toast shows the trimmed prefix,
					// a space and the reply; for example, a reply "sent" gives "<prefix> sent".
					if (!emailMessage.equals(""))
						Toast.makeText(
								Balance.this,
								getString(R.string.recharge_unverified_email_sent_email_prefix).trim() + " " + emailMessage,
								Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
