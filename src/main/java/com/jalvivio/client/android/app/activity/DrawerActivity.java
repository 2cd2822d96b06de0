/*
 * Provides a left slide-out navigation drawer and a custom action bar for the screens built on it.
 * onCreate builds the drawer list from string resources and feature flags, and a tapped row is
 * routed by its displayed text to another screen. The Recharge row runs a chain of steps:
 * RetrieveUserInformation fetches the account, and rechargeAccount then opens account editing,
 * shows an unverified-email dialog that may start SendVerificationEmail, or opens the recharge
 * screen. The static currentPosition is shared by every instance and suppresses repeat taps, and
 * it is reset to -1 whenever a choice leaves the user where they are.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.util.ArrayList;

public class DrawerActivity extends FragmentActivity {
	private static final String TAG = DrawerActivity.class.getSimpleName();
	public boolean[] drawerItem;
	public TextView titleTextView;
	/**
	 * This second title-bar button starts hidden because onCreate sets it to GONE, so a screen
	 * that needs it must make it visible itself.
	 */
	public Button btn1;
	// slide menu items
	private String[] navMenuTitles;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	ActionBar.LayoutParams params;
	View v;
	public Intent intent;
	protected DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	protected float lastTranslate;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * This keeps its default of 0 when the theme does not resolve actionBarSize.
	 */
	protected int actionBarHeight;
	protected FrameLayout frameLayout;

	private WorkQueue<AsyncTask<Void, Void, Object>> mQ;

	/**
	 * This counts payment-config retries across task instances, because each retry is a new task
	 * object and a per-task counter would restart at zero.
	 */
	private int mRetryCountPaymentConfiguration = 0;
	private UserInformation userInfo = null;

	/**
	 * This is static, so it keeps the last chosen drawer position across every DrawerActivity
	 * instance and subclass; -1 means no row is marked as current, so any row can be tapped.
	 */
	protected static int currentPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_drawer);
		frameLayout = (FrameLayout) findViewById(R.id.frame_container);

		// These calls hide the icon, title, logo and home button so that only the custom view set
		// below appears in the action bar.
		getActionBar().setIcon(null);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.drawer_background)));
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		v = inflater.inflate(R.layout.custom_title, null);
		params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		titleTextView = (TextView) v.findViewById(R.id.mytext);
		btn1 = (Button) v.findViewById(R.id.switch_btn1);
		btn1.setVisibility(View.GONE);
		Button btn_drawerIcon = (Button) v.findViewById(R.id.drawer_icon);
		// The custom title bar has its own drawer button, because the home button that would
		// normally toggle the drawer is disabled above.
		btn_drawerIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawers();
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		titleTextView.setText(getTitle());
		titleTextView.setTypeface(null, Typeface.BOLD);
		v.setLayoutParams(params);
		getActionBar().setCustomView(v);

		final TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(
					tv.data, getResources().getDisplayMetrics());
		}
		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();

		// Rows 0, 1, 3, 5 and 6 are always added, while rows 2 and 4 depend on flags. With
		// referral disabled, for example, the title at index 3 ends up at list position 2, so list
		// positions do not match title indices and selectItem matches on text instead.
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1]));

		if (getResources().getBoolean(R.bool.is_referral_enabled)) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[2]));
		}

		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3]));

		if (getResources().getBoolean(R.bool.is_recharge_enabled)) {
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[4]));
		}

		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5]));

		navDrawerItems.add(new NavDrawerItem(navMenuTitles[6]));

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);
		getActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));

		// The toggle redraws the menu on open and close, and it keeps the drawer indicator enabled
		// through every state change.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
				mDrawerToggle.setDrawerIndicatorEnabled(true);

			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();

				mDrawerToggle.setDrawerIndicatorEnabled(true);

			}

			@SuppressLint("NewApi")
			public void onDrawerSlide(View drawerView, float slideOffset) {
				mDrawerToggle.setDrawerIndicatorEnabled(true);
				hideKeyboard();

				frameLayout
						.setTranslationX(mDrawerList.getWidth() * slideOffset);
				getActionBarView().setTranslationX(
						mDrawerList.getWidth() * slideOffset);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Dispatch uses substring tests in a fixed order (Home, Refer, Edit, Recharge, Mobile,
	 * Privacy), and the first match wins. A title that matches none of them does nothing beyond
	 * recording the position. Home and Refer reorder an existing instance to the front, while Edit
	 * and Mobile clear the activities above the target.
	 */
	private void selectItem(String strItem, int position) {
		// The position is recorded before dispatch. Paths that leave the user on the current
		// screen later set it back to -1 so the same row can be tapped again.
		currentPosition = position;
		if (strItem.contains("Home")) {
			Intent intent = new Intent(DrawerActivity.this, Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} else if (strItem.contains("Refer")) {
			Intent intent = new Intent(DrawerActivity.this, ReferFriend.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} else if (strItem.contains("Edit")) {
			Intent intent = new Intent(DrawerActivity.this, EditAccount.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		} else if (strItem.contains("Recharge")) {
			// Recharge opens no screen directly. The user information is fetched first, and
			// rechargeAccount chooses the destination once the fetch finishes.
			new RetrieveUserInformation().execute();

		} else if (strItem.contains("Mobile")) {
			Intent intent = new Intent(DrawerActivity.this,
					LocationSettings.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		} else if (strItem.contains("Privacy")) {
			String url = getString(R.string.privacy_policy_url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			// The policy opens outside the app, so the item can be tapped again on return.
			currentPosition = -1;
		}

	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// The label is read from the row's android.R.id.text1 view, so the adapter's row
			// layout must contain a TextView with that id.
			TextView txtView = (TextView) view.findViewById(android.R.id.text1);
			// Tapping the row that is already current skips navigation, but the drawer still
			// closes.
			if (currentPosition != position) {
				// invoke the appropriate handler
				selectItem(txtView.getText().toString().trim(), position);
			}

			// Position 1 always holds the second title, because both of the first two rows are
			// always added; tapping it leaves the drawer open.
			if (position != 1) {
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {

			handled = true;

		} else {

			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		@SuppressWarnings("unused")
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle needs the new configuration so its indicator matches the changed layout.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Gets the action bar container view of this activity.
	 * 
	 * @return the action bar container view, or null if its id is not found.
	 */
	private View getActionBarView() {
		int actionViewResId;
		// Before Honeycomb, the container id is looked up in the app's own package. From Honeycomb
		// on, the framework's action_bar_container id is used. getIdentifier returns 0 when no
		// match exists, which is why only a positive id is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			actionViewResId = getResources().getIdentifier(
					"abs__action_bar_container", "id", getPackageName());
		} else {
			actionViewResId = Resources.getSystem().getIdentifier(
					"action_bar_container", "id", "android");
		}
		return actionViewResId > 0 ? findViewById(actionViewResId) : null;
	}

	/**
	 * The branches are checked in order. Known fields with a null email go to EditAccount with
	 * extra ENF=nf. A null userInfo, null fields or an unknown verification state go straight to
	 * RechargeActivity. An unverified email shows a confirmation dialog. A verified email goes to
	 * RechargeActivity. For example, a null result from the fetch lands in the second branch.
	 */
	private void rechargeAccount(final UserInformation userInfo) {
		if (userInfo != null && userInfo.getFields() != null
				&& userInfo.getFields().getEmail() == null) {
			currentPosition = -1;
			Intent intent = new Intent(DrawerActivity.this, EditAccount.class);
			intent.putExtra("ENF", "nf");
			startActivity(intent);
		} else if (userInfo == null || userInfo.getFields() == null
				|| userInfo.getFields().getEmailVerified() == null) {
			Intent intent = new Intent(DrawerActivity.this,
					RechargeActivity.class);
			startActivity(intent);
		} else if (!userInfo.getFields().getEmailVerified()) {
			currentPosition = -1;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					DrawerActivity.this);
			builder.setTitle(getString(R.string.recharge_unverified_email_title));
			builder.setMessage(getString(R.string.recharge_unverified_email_message));

			// YES starts sending a verification email. NO only explains with a toast that recharge
			// cannot continue, and both buttons close the dialog.
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new SendVerificationEmail().execute();
							dialog.dismiss();
						}
					});

			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(
									DrawerActivity.this,
									R.string.recharge_unverified_email_cannot_continue,
									Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} else {
			Intent intent = new Intent(DrawerActivity.this,
					RechargeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The shared API object from AppUtil is stored in the saved state under PXCONTEXT_EXTRA.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	private class RetrievePaymentConfigurationTask extends
			AsyncTask<Void, Void, Object> {
		private PaymentConfig mConfig;
		private String mCardTemplateCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling in onPreExecute when offline means onCancelled runs instead of
			// onPostExecute.
			if (!AppUtil.isConnected(DrawerActivity.this)) {
				AppUtil.notConnectedToast(DrawerActivity.this);
				this.cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(DrawerActivity.this);
				String server_selection_url = sharedPref.getString("server_key",
						getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(
						R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(
						R.array.server_url);
				// The stored server URL is compared with the first three server_url entries, and
				// the card template code at the matching index is chosen. If none match,
				// mCardTemplateCode stays null and is passed that way to getPaymentConfig.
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
		}

		@Override
		protected Object doInBackground(Void... params) {
			PxException e = null;
			try {
				mConfig = AppUtil.sPxAPI.getPaymentConfig(
						DrawerActivity.this, mCardTemplateCode);

			} catch (PxException x) {
				e = x;
			}

			// The result is the caught PxException, or null on success. The fetched configuration
			// is passed back through mConfig, not through the result.
			return e;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// An exception is only logged and never retried. Retries happen only after a normal
			// return with a null config, or when recharge is disabled.
			if (result instanceof Exception) {
				Log.e(TAG, ((Exception) result).toString());
			} else {
				// retry up to two times when no usable payment config came back
				if (mConfig != null
						&& getResources().getBoolean(
								R.bool.is_recharge_enabled)) {

				} else {
					// With a limit of 2, a config that keeps failing is requested at most three
					// times in total. After that the counter returns to 0, so a later run gets its
					// full retries again.
					if (mRetryCountPaymentConfiguration < 2) {
						mQ.add(new RetrievePaymentConfigurationTask());
						mRetryCountPaymentConfiguration++;

					} else {
						mRetryCountPaymentConfiguration = 0;

					}
				}
			}
		}

	}

	private void hideKeyboard() {
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		// When no view holds focus there is no window token to pass, so the keyboard is left as it
		// is.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public class RetrieveUserInformation extends
			AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(DrawerActivity.this)) {

				AppUtil.notConnectedToast(DrawerActivity.this);
				this.cancel(true);
			} else {

				mProgressDialog = AppUtil.showProgressDialog(
						DrawerActivity.this, R.string.loading_title_label,
						R.string.loading_title_label,
						RetrieveUserInformation.this);

				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation closes any progress dialog and resets currentPosition, so the Recharge
			// row can be tapped again.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			currentPosition = -1;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;

			try {
				// When the task has already been cancelled, the request is skipped and the result
				// stays null.
				if (!isCancelled()) {
					// The account is looked up by the username in the current token info. Each of
					// the three exception types is caught, logged and returned as the result, so
					// onPostExecute decides what to do from the result's class.
					result = AppUtil.sPxAPI.getUserInformation(DrawerActivity.this,
							AppUtil.sPxAPI.getTokenInfo().getUsername());
				}
			} catch (IOException e) {
				Log.e(TAG + ".RetrieveUserInformation.doInBackground",
						e.getMessage(), e);
				result = e;
			} catch (PxException e) {
				Log.e(TAG + ".RetrieveUserInformation.doInBackground",
						e.getMessage(), e);
				result = e;
			} catch (PxInvalidTokenException e) {
				Log.e(TAG + ".RetrieveUserInformation.doInBackground",
						e.getMessage(), e);
				result = e;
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
			// For IOException and PxException the message is shown in a toast and the row is freed
			// for another tap. Any other result, null included, is cast to UserInformation and
			// passed to rechargeAccount.
			if (result instanceof IOException) {
				Toast.makeText(DrawerActivity.this,
						((IOException) result).getMessage(), Toast.LENGTH_LONG)
						.show();
				currentPosition = -1;
			} else if (result instanceof PxException) {
				Toast.makeText(DrawerActivity.this,
						((PxException) result).getMessage(), Toast.LENGTH_LONG)
						.show();
				currentPosition = -1;
			}

			else if (result instanceof PxInvalidTokenException) {
				// invalid token: nothing is shown, and the item can be tapped again
				currentPosition = -1;
			}

			else {
				userInfo = (UserInformation) result;
				rechargeAccount((UserInformation) result);

			}

		}
	}

	private class SendVerificationEmail extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(DrawerActivity.this)) {
				AppUtil.notConnectedToast(DrawerActivity.this);
				this.cancel(true);
			} else {
				Toast.makeText(DrawerActivity.this,
						R.string.recharge_notification_sending_email,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			try {
				// Any exception becomes the result, and onPostExecute then shows its message in a
				// toast.
				result = AppUtil.sPxAPI.sendVerificationEmail(
						DrawerActivity.this, AppUtil.sPxAPI.getTokenInfo()
								.getUsername());
			} catch (Exception e) {
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result shows nothing. So does a String result that is empty.
			if (result != null) {
				if (result instanceof Exception) {
					Exception e = (Exception) result;
					Toast.makeText(DrawerActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				} else if (result instanceof String) {
					// A non-empty String is taken as the address the email was sent to. It is
					// appended after the trimmed prefix text with a single space between them.
					if (!((String) result).equals("")) {
						String email = (String) result;
						Toast.makeText(
								DrawerActivity.this,
								getString(
										R.string.recharge_unverified_email_sent_email_prefix)
										.trim()
										+ " " + email, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}
}
