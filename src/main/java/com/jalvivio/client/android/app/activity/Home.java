package com.jalvivio.client.android.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * This activity displays a promotional pager if there are any images in the
 * promotional_images array.  This pager allows the users to swipe between different
 * promotions/offers of the day.  Entries that are not images are shown as the dashboard screen.
 */
public class Home extends DrawerActivity {
	private static ToggleButton select;
	/**
	 * Static, so the static adapter and both tasks can reach the current Home. It is reassigned on
	 * each onCreate.
	 */
	private static Context ctx;

	private static Boolean is_dashboard_enabled = false;
	private static int count=0;
	
	private PromotionalAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;

	/**
	 * Holds the running task reference. Every finish or cancel path sets it back to null.
	 */
	private AsyncTask<?, ?, ?> mTask;

	/**
	 * Static helper that replaces the adapter on the given Home. The caller must then set it on
	 * the pager.
	 */
	final static public void createPromotionalPager(Home context, TypedArray drawables) {
	    context.mAdapter = new PromotionalAdapter(context.getSupportFragmentManager(), drawables);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore Jalvivio state from the saved instance state.
		if(savedInstanceState!=null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);			
		}	
		
		ctx = this;
		initialUISetup();
		
		// With no API object or no token, the pager is built only after the sign-in task succeeds.
		if(AppUtil.sPxAPI == null){
			new SignInWithExistingCardTask("create").execute();
		}
		else if(AppUtil.sPxAPI.getTokenInfo()==null){
			new SignInWithExistingCardTask("create").execute();
		}		
		else{
			screenDisplay();
			if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
				// The saved index is stored as text and parsed here. Pager and indicator are both
				// set so the dots match the shown page.
				mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
				mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
			}		
		}
		
	}
	
	private void screenDisplay() {	
		
		boolean boudinapp = getResources().getBoolean(R.bool.boudin);
		
		// The brand build with the boudin flag uses its own buttons and never creates the pager,
		// so mPager and mIndicator stay null there.
		if(!boudinapp) {
		
			// Populate the promotional pager.
			final TypedArray drawables = getResources().obtainTypedArray(R.array.promotional_images);
		    createPromotionalPager(this, drawables);

		    mPager = (ViewPager)findViewById(R.id.pager);
		    mPager.setAdapter(mAdapter);
		    // Add the styled circle page indicator to the promotional pager.
		    mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		    mIndicator.setViewPager(mPager);
		    // count is the length last reported by getCount during setAdapter and setViewPager. A
		    // single page gets no indicator.
		    if(count==1){
		    	mIndicator.setVisibility(View.GONE);
		    }
		}
	}
	public void initialUISetup() {
		// Inflate the Home layout into the DrawerActivity, and set the top bar visibility to GONE.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.home_layout, null, false);
		RelativeLayout top_layout = (RelativeLayout)contentView.findViewById(R.id.home_topbar);
		top_layout.setVisibility(View.GONE);
		// The layout must be attached before the findViewById calls, which search the activity's
		// view tree.
		frameLayout.addView(contentView, 0);

		// Configure the toggle for the Home button on the button bar.
		select = (ToggleButton) findViewById(R.id.homebtn);
		// Marks Home as the current screen and ignores taps on its own button.
		select.setPressed(true);
		select.setClickable(false);

		// Configure the Account button on the button bar.
		Button btn = (Button) findViewById(R.id.accountbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		// Configure the Location button on the button bar.
		Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				//reset the value
				AppUtil.saveStringToPrefs(ctx, "dash_index", null);
				String location_pref = AppUtil.getStringToPrefs(Home.this, "locations_tab");
				// "2" opens the map, "3" opens details, and anything else, including no value,
				// opens the list.
				if ("2".equals(location_pref)) {
					intent = new Intent(Home.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else if ("3".equals(location_pref)) {
					intent = new Intent(Home.this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else {
					intent = new Intent(Home.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});

		// Configure the Embedded Browser button on the button bar, if it's enabled in the config.
		Button btn2 = (Button) findViewById(R.id.embeddedbrowserbtn);
		// The bool resource is read as text. new Boolean is true only for "true", ignoring case.
		String isBrowser= getString(R.bool.embedded_browser_enabled);
		Boolean isBrowserEnabled = new Boolean(isBrowser);
		if(isBrowserEnabled){
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//reset the index while exiting
					AppUtil.saveStringToPrefs(ctx, "dash_index", null);
					URLValidation urlValidator = new URLValidation(Home.this);
					// The browser opens only when URLValidation accepts its URL. Otherwise the
					// click does nothing here.
					if(urlValidator.validateUrl()){
						Intent intent = new Intent(Home.this,EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				}
			});
		}
		
		/* Buttons specific to the baked goods brand that are not defined in the config: */
		
		boolean boudinapp = getResources().getBoolean(R.bool.boudin);
		if(boudinapp){
			
			// Site button.
			Button btn3 = (Button)findViewById(R.id.site_button);
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				Intent i= new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse("http://m.bakery.example/"));
				startActivity(i);
				}

			});
			
			// Locations button.
			Button btn4 = (Button)findViewById(R.id.locations_button);
			btn4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, LocationsList.class);
					startActivity(intent);
				}
			});
			
			// Order button.
			Button btn5 = (Button)findViewById(R.id.order_button);
			btn5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, LocationsMap.class);
					startActivity(intent);
				}
			});
			
			// Rewards button.
			Button btn6 = (Button)findViewById(R.id.rewards_button);
			btn6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, Balance.class);
					startActivity(intent);
				}
			});
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Saved before super so the API object survives process or configuration recreation
		// alongside the framework state.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);			
		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait on every configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void onResume(){
		super.onResume();

		if(AppUtil.sPxAPI == null){
			new SignInWithExistingCardTask("resume").execute();
		}
		else if(AppUtil.sPxAPI.getTokenInfo()==null){
			new SignInWithExistingCardTask("resume").execute();
		}
		else{	
			//current selected icon
			select.setPressed(true);
			if(is_dashboard_enabled){
				screenDisplay();
				if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
					mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
					mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
				}
			}
			
		}	
	}
	
	/*
	 * This will prevent the current position to be saved whenever user backs out.
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed(){
		currentPosition = -1;				
		super.onBackPressed();
	}

	/**
	 * Inner class used to create new Promotional adapter.
	 * @see android.support.v4.app.FragmentPagerAdapter
	 */
	public static class PromotionalAdapter extends FragmentPagerAdapter {
		private final TypedArray mPictures;
		public PromotionalAdapter(FragmentManager fm, TypedArray drawables) {
			super(fm);
			mPictures = drawables;
		}
		@Override
		public Fragment getItem(int arg0) {
			Fragment fragment;
			try {
				// The resource id goes into the fragment arguments too, so a fragment restored by the
				// fragment manager shows its image again.
				fragment = PromotionalFragment.newInstance(mPictures.getDrawable(arg0), mPictures.getResourceId(arg0, 0));
			} catch (Resources.NotFoundException e) {
				// An entry of promotional_images that is not a drawable throws NotFoundException
				// and becomes the dashboard page instead. The static flag then stays true for
				// later Home instances, so onResume and the resume sign-in path rebuild the pager.
				// The page index is stored under "curr_item" as text.
				is_dashboard_enabled=true;
				AppUtil.saveStringToPrefs(ctx, "curr_item", String.valueOf(arg0));
				fragment = new DashboardScreen();
			}			
			return fragment;	
		} 
		@Override
		public int getCount() {
			// Records the page count in the static field that screenDisplay reads to hide the
			// indicator when there is exactly one page.
			count = mPictures.length();
			return mPictures.length();
		}
	}

	/**
	 * Inner class used to create new Promotional Fragment holding the promotional image.
	 * @see android.support.v4.app.Fragment
	 */
	public static class PromotionalFragment extends Fragment {
		private Drawable mDrawable;
		public static PromotionalFragment newInstance(Drawable drawable, int resId) {
			PromotionalFragment fragment = new PromotionalFragment();
			fragment.setDrawable(drawable);
			Bundle args = new Bundle();
			args.putInt("picture", resId);
			fragment.setArguments(args);
			return fragment;
		}
		public PromotionalFragment() {
			// Required per Android specs
		}	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.promotional_fragment, container, false);

			ImageView iv = (ImageView)v.findViewById(R.id.promotional_picture);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageDrawable(mDrawable != null ? mDrawable : getResources().getDrawable(getArguments().getInt("picture")));
			return v;
		}
		public void setDrawable(Drawable drawable) {
			this.mDrawable = drawable;
		}
	}

	private class SignInWithExistingCardTask extends AsyncTask<String, Void, Object> {
		private ProgressDialog mProgressDialog;
		private String mCardNum;
		private String activityValue=null;
		public SignInWithExistingCardTask(String activityValue){
			this.activityValue=activityValue;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Check for connectivity with a taken out method. Cancel the task if no connectivity exists.

			if(AppUtil.sPxAPI == null){
				AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(ctx);
			}
			// The API object is created on the UI thread before any connectivity check, so the
			// default card number is read even when the task is then cancelled.
			mCardNum = AppUtil.sPxAPI.getDefaultCardNumber(ctx);
			if (!AppUtil.isConnected(ctx)) {
				AppUtil.notConnectedToast(ctx);
				cancel(true);
			}else{
				// Create a progress dialog if the connectivity is confirmed. Show it as a part of the UI thread.
				mProgressDialog = AppUtil.showProgressDialog(ctx, R.string.loading_title_label, R.string.loading_title_label,
						this);
				mProgressDialog.show();
			}
		}
		@Override
		protected Object doInBackground(String... params) {
			// The result is either the AccountInformation or the thrown exception, so
			// onPostExecute can branch on its type on the UI thread.
			Object output = null;
			try {
				AccountInformation accInfo = null;
				if(!isCancelled()){
					accInfo = AppUtil.sPxAPI.signInWithExistingCard(ctx, mCardNum);
				}
				output = accInfo;
			} catch(Exception e) {
				output = e;
			}
			return output;
		}
		@Override
		protected void onCancelled() {
			// Dialog cleanup here matters because a cancelled task never reaches onPostExecute.
			super.onCancelled();
			// Fully dismiss the progress dialog on cancellation.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Dismiss the progress dialog from the main UI thread, then set the task back to null.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof Exception) {
				Toast.makeText(ctx, AppUtil.mapError(Home.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
				mTask = null;
			} else {
				AccountInformation accInfo = (AccountInformation) result;
				// An unregistered account leaves the screen without a pager and only clears the
				// task reference.
				if (accInfo.isRegistered()) {
					GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
					gaFields.setUsername(accInfo.getUsername());
					gaFields.setPrintedCardNumber(mCardNum);
					Resources res = getResources();
					// The SSO login starts only when SSO is configured and no refresh token is
					// stored for this card. An existing token skips it.
					if(res.getBoolean(R.bool.is_sso_configured)){
						PxDatabase pxDb = new PxDatabase(ctx);
						String ssoTkn = pxDb.getThirdPartyRefreshToken(mCardNum);
						if(ssoTkn==null){	
							Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
							if(!isCancelled()){
								// Stored so the running SSO task is tracked, although mTask is set
								// to null again further below.
								mTask = new SSOLoginTask(gaFields).execute();
							}else{
								mTask = null;
							}
						}
					}
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					// Set up the dashboard screen once sign-in has completed
					if(activityValue.equals("create")){
						screenDisplay();
						if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
							mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
							mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
						}						
					}
					// Mark Home as the selected screen once sign-in has completed
					else if(activityValue.equals("resume")){
						select.setPressed(true);
						if(is_dashboard_enabled){
							screenDisplay();
							if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
								mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
								mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
							}
						}
					}
					mTask = null;
				} else {
					mTask = null;
				}
			}
		}
	}

	/**
	 * An asynchronous task which acquires an SSO refresh token, from which access tokens may be fetched.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
		public GuestAuthenticationFields mFields;
		private String mCardTemplateCode;
		public SSOLoginTask(GuestAuthenticationFields fields) {
			mFields = fields;
		}
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Check for connectivity with a taken out method. Cancel the task if no connectivity exists.
			if (!AppUtil.isConnected(ctx)) {
				AppUtil.notConnectedToast(ctx);
				// Cancelling here stops doInBackground from ever calling signInSSO, and
				// onCancelled clears mTask.
				cancel(true);
			}else{
				// Determine which server this app uses from the server selection in preferences.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
				String server_selection_url = sharedPref.getString("server_key",
					ctx.getString(R.string.server_selection_default));
				String[] cardCode = ctx.getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = ctx.getResources().getStringArray(R.array.server_url);
				// Determine correct card template code to use based on the server url in config.
				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				}
				else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				}
				else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
			}
 		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Failures are only logged. The user sees nothing, and the task still clears mTask
				// in onPostExecute.
				AppUtil.sPxAPI.signInSSO(ctx, mCardTemplateCode, mFields,
					getString(R.string.sso_client_id), getString(R.string.sso_client_secret), "account_read user_read");
			} catch (Exception e) {
				Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}
	}
}
