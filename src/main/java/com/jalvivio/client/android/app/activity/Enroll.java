/*
 * Runs the enrollment form. onCreate restores or creates the shared API object in AppUtil.sPxAPI,
 * and setupUI builds the form, prefills it from saved preferences and wires the click, focus and
 * keyboard listeners. Background work is serialized through mTask, the task now running, and mQ,
 * the tasks waiting; most completion and cancel callbacks set mTask to null and call runQueue so
 * the next waiting task starts. The screen first loads the enrollment config, which adds custom
 * question views, and then the store list, which can fill the favorite store spinner. Pressing
 * Next validates the form and runs or queues a RegisterTask, which sends UserFields and
 * AccountFields built from the views, then opens Welcome or Balance and may start a single sign-on
 * login.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the form views, the date and checkbox helpers and the task queue; the inner task classes
 * read and write this activity's fields directly, so all shared state is touched on the main
 * thread except inside doInBackground.
 */
public class Enroll extends Activity {

	/**
	 * Read once in onCreate and passed to nearbyLocations only when a location fix exists; without
	 * a fix the per-server mStoreGroupCode of StoreInformationTask is used instead.
	 */
	private String mLocationStoreGroupCode;
	/**
	 * When favorite_store_group_code holds exactly one entry equal to this value,
	 * StoreInformationTask cancels itself in onPreExecute and no store lookup is made.
	 */
	private static final String NO_STORE_GROUP_CODE = "999";
	/**
	 * Ids given to the dynamically built custom question views. Index i matches the config field
	 * "custom" + (i + 1) and position i + 1 of UserFields.setCustomQuestion, so the six entries
	 * cover custom1 to custom6.
	 */
	private static final int[] CUSTOM_QUESTION_IDS = { R.id.Custom_Question_1, R.id.Custom_Question_2, R.id.Custom_Question_3, R.id.Custom_Question_4, R.id.Custom_Question_5, R.id.Custom_Question_6 };

	/**
	 * Shared by CustomQuestionsTask and RegisterTask: each creates it only when null and dismisses
	 * and nulls it when done or cancelled; onPause also dismisses it so it does not outlive the
	 * visible screen.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * The date helpers are built in setupUI against the two date EditTexts; onCreateDialog asks
	 * them for picker dialogs and makeUserFields reads their values with asDate.
	 */
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	private CheckBoxHelper optInHelper;
	/**
	 * Tasks waiting to run; runQueue polls the head only while mTask is null. The home and privacy
	 * buttons replace it with an empty queue to drop pending work.
	 */
	private WorkQueue<AsyncTask<?, ?, ?>> mQ;
	/**
	 * The task currently executing, or null when nothing runs; the Next button and runQueue both
	 * check it so that a second task is queued rather than started alongside.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Stores returned by StoreInformationTask; element i is shown at favorite spinner position i +
	 * 1 because position 0 holds the default prompt entry.
	 */
	private List<Store> storeLocations = null;
	/**
	 * Set by CustomQuestionsTask; while null no custom question views are built and makeUserFields
	 * sends no custom question values.
	 */
	private EnrollmentConfig enrollConfig = null;
	/**
	 * Keyed by custom question view id, holds the selectable values of each selection question;
	 * spinner position p maps to values[p - 1] since position 0 is the prompt.
	 */
	private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig = new SparseArray<EnrollmentConfigSelectionFieldValues[]>();

	/**
	 * These references are bound with findViewById in setupUI and dialogDismiss after
	 * setContentView, so they are null until setupUI has run.
	 */
	private EditText etdateofBirth;
	private EditText etanniversaryDate;
	private EditText etuserName;
	private EditText etfirstName;
	private EditText etlastName;
	private EditText etemail;
	private EditText etphone;
	private EditText etcompanyName;
	private EditText etaddress1;
	private EditText etaddress2;
	private EditText etcity;
	private EditText etfax;
	private EditText etmobilePhone;
	private EditText etpostalCode;
	private EditText etpassword;
	private EditText etpwdHintAns;
	private EditText etcustomerNumber;
	/**
	 * Set to true by a date field's focus listener whether it gains or loses focus, and set to
	 * false by the other date field's listener; the other fields' listeners call dismissDialog for
	 * each flag that is true.
	 */
	private boolean existDOBDialog = false;
	private boolean existAnniversaryDialog = false;
	/**
	 * Lets the global layout listener call AppUtil.tab_UI only once per keyboard-hidden phase;
	 * bottombarLayout resets it to false when the keyboard appears so the tab bar is rebuilt after
	 * it hides again.
	 */
	private boolean chkvalue = false;
	/**
	 * Computed in setupUI and recomputed by the layout listener; each RegisterTask copies its
	 * value when constructed to choose between createAndRegister and register.
	 */
	private boolean isSignedIn;
	
	/**
	 * Loaded from the external_identifier string resource in setupUI; makeAccountFields reads the
	 * same resource directly when it builds the external account.
	 */
	String externalIdentifier;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The API object must exist before setupUI starts tasks, because every task calls
		// AppUtil.sPxAPI from doInBackground.
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to be called before any content is set, which is why it comes
		// before setupUI and its setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The queue is created before setupUI, which immediately adds StoreInformationTask to it.
		mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);

		// A saved instance state may carry the serialized API object under PXCONTEXT_EXTRA;
		// restoring it keeps the session held by the static field that other screens also read.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
		}
		// Only when nothing was restored and no earlier screen created one is a new API object
		// made, so an existing object is reused across activities.
		if (AppUtil.sPxAPI == null) {
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
		}


		getWindow().setBackgroundDrawableResource(R.drawable.background);
		
		setupUI();
	}

	/**
	 * Called from the layout listener when the keyboard is judged visible, and acts only for
	 * signed-out users, who get the tab bar.
	 */
	private void bottombarLayout() {
		if (!isSignedIn ) {
			chkvalue = false;
			LinearLayout parent = (LinearLayout) findViewById(R.id.enroll);
		    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // With attachToRoot true and a non-null root, inflate returns that root, so
		    // child_Layout is the R.id.bottombar container itself and the next line takes it out
		    // of the enroll layout.
		    View child_Layout = inflater.inflate(R.layout.bottombar, (ViewGroup) findViewById(R.id.bottombar), true);
		    parent.removeView(child_Layout);
		 }
		
	}
	
	/**
	 * Sets the content view and must run before any field reference, helper or task is used; it
	 * ends by calling dialogDismiss, which depends on several EditTexts bound here.
	 */
	public void setupUI() {
		setContentView(R.layout.enroll);
		
		// Signed in only when an API object exists and reports a session; a null API counts as
		// signed out.
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		
		etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
		etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
		
		// Clicking either date field hides the keyboard and opens its picker through showDialog,
		// which builds the dialog in onCreateDialog from the same view id.
		etdateofBirth.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			   showDialog(R.id.dateOfBirth);
			   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
		
		etanniversaryDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
			   showDialog(R.id.anniversaryDate);
			}
		});
			
			
	    //Keyboard visibility check START
				final LinearLayout view = (LinearLayout) findViewById(R.id.enroll);
			      // Runs on every layout pass of the enroll view and infers keyboard visibility
			      // from the size difference between the window root and the form.
			      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			         @Override
			         public void onGlobalLayout() {
			            // Example: root height 1920 and form height 1100 give 820, more than 1920
			            // / 3 = 640, so the keyboard is treated as shown and the bottom bar is
			            // removed.
			            int heightDiff = view.getRootView().getHeight() - view.getHeight();
			            if (heightDiff > view.getRootView().getHeight() / 3) {
			            	//Keyboard is shown: remove the bottom bar
			            	bottombarLayout();	    
			            }
			            else {
			            	// Recomputed here because a registration may have signed the user in
			            	// since setupUI ran; signed-in users get no tab bar.
			            	isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
			            	//Keyboard is hidden: set up the tab bar again only once
			            	if ( !isSignedIn && !chkvalue ) {
			            		chkvalue = true;
			       		     // Passes the same string and layout id that identify the tab bar
			       		     // setup for this screen; chkvalue set just above stops repeat calls
			       		     // on later layout passes.
			       		     AppUtil.tab_UI(Enroll.this, "3", R.id.enroll);
			            	}
			            }
			         }
			      });
		  
        // The four fixed spinners are set up through AppUtil with a label and an array resource;
        // their values are read back with getSpinnerEntryWithDummyFirstEntry, and ClearAllFields
        // resets them to position 0.
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.passwordHintQuestion, R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);
        // Each helper is bound to its view id; getDateFields and getCheckBoxFields expose them by
        // field name to the required and unique field checks.
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
        optInHelper = new CheckBoxHelper(this, R.id.optIn);
        
        
        // Applies the required and optional field lists from resources before the fields are
        // ordered further down.
        displayFields();
        
        externalIdentifier = this.getResources().getString(R.string.external_identifier);
        
        // Each field below is prefilled from the preference value stored under its "user_..." key
        // when one exists; fields without a stored value keep their layout text.
        etfirstName = (EditText) findViewById(R.id.firstName);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_FirstName") != null)
        {
        	etfirstName.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_FirstName").toString());
        }
        
        etlastName = (EditText) findViewById(R.id.lastName);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Lastname") != null)
        {
        	etlastName.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Lastname").toString());
        }
        
        etemail = (EditText) findViewById(R.id.email);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Email") != null)
        {
        	etemail.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Email").toString());
        }
        
        // Binds the same date view as the start of setupUI, so the click listener set earlier
        // stays on it.
        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Birthday") != null)
        {
        	etdateofBirth.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Birthday").toString());
        }
        
        etuserName = (EditText) findViewById(R.id.username);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Name") != null)
        {
        	etuserName.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Name").toString());
        }
        
        etcity = (EditText) findViewById(R.id.city);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Location") != null)
        {
        	etcity.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Location").toString());
        }
        
        etaddress1 = (EditText) findViewById(R.id.address1);
        if(AppUtil.getStringToPrefs(getApplicationContext(), "user_Address") != null)
        {
        	etaddress1.setText(AppUtil.getStringToPrefs(getApplicationContext(), "user_Address").toString());
        }
        
        TextView enrollTextView = (TextView) findViewById(R.id.enroll_section_title);
        enrollTextView.setText(getString(R.string.enroll_section_new_title));
        
        // Phone, fax and mobile phone format their text while typing; makeUserFields reads them
        // with getPhoneValue and getPhoneFields names them for validation.
        EditText editTextPhone = (EditText)findViewById(R.id.phone); 
        editTextPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); 
        
        EditText editTextFax = (EditText)findViewById(R.id.fax); 
        editTextFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); 
        
        EditText editTextMobPhone = (EditText)findViewById(R.id.mobilePhone); 
        editTextMobPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        // The wrapper list names the two date fields so that AppUtil can place them by the
        // field_order resource.
        AppUtil.orderFields(this, R.string.field_order, R.id.field_layout, getWrapperFields());
        
        // This local variable shadows the etpassword field, which is bound later in dialogDismiss.
        EditText etpassword = (EditText) findViewById(R.id.password);
        // Setting the default typeface together with PasswordTransformationMethod keeps the
        // password field in the same font as the other fields while still masking its characters.
        etpassword.setTypeface(Typeface.DEFAULT);
        etpassword.setTransformationMethod(new PasswordTransformationMethod());
       
        // The store task waits in mQ until the custom questions task, held in mTask, is done.
        mQ.add(new StoreInformationTask());
        // Storing the running task in mTask makes runQueue and the Next button hold other work
        // back until the config load ends and its callback starts the queued store task.
        mTask = new CustomQuestionsTask().execute();
        
        // Opens server selection; the button is shown only in debug builds and otherwise keeps the
        // visibility set in the layout.
        Button btn = (Button) findViewById(R.id.signin_server_list);
        btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Enroll.this, ServerSelectionActivity.class));
			}
		});
        
        if (BaseAndroidApp.isDebugBuild){
            btn.setVisibility(View.VISIBLE);
        }

        btn = (Button) findViewById(R.id.enroll_do_home);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Cancelling the running task makes its onCancelled call runQueue after the
				// background work ends; replacing mQ first leaves that runQueue an empty queue, so
				// no further task starts after leaving.
				if (mTask != null) {
					mTask.cancel(true);
				}
				// Just in case tasks are there in the Queue
				mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
				startActivity(new Intent(Enroll.this, SocialLogin.class));
			}
		});
		
		Button btnPrivacy = (Button) findViewById(R.id.privacy_policy_button);
		btnPrivacy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
 
                
				if (mTask != null) {
					mTask.cancel(true);
				}
				// Just in case tasks are there in the Queue
				mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
				// Opens the privacy_policy_url resource in a browser after dropping pending work
				// the same way as the home button.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));  
				startActivity(browserIntent);
			}
		});

        // Resources, a found flag and the drawable are prepared for the optional Next button
        // background looked up further down.
        Resources res = getResources();
        Boolean fileExist=true;
        Drawable img = null;
        
        // btn now refers to the Next button, and the background lookup below also applies to it.
        btn = (Button) findViewById(R.id.enroll_do_next);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// validateRequiredFields returns true when something is missing, so registration
				// proceeds only when every required field is filled.
				if (!validateRequiredFields()) { 
					// With nothing running, runQueue first starts any waiting task such as the
					// store load; if mTask is still null the queue was empty and registration
					// starts at once, otherwise it waits behind the task just started.
					if (mTask == null) {
						runQueue();
						if (mTask == null) {
				            mTask = new RegisterTask().execute();	
						} else {
				        mQ.add(new RegisterTask());
						}
					} else {
						// Already an asynctask is running so just add this task
						// to the Queue
						mQ.add(new RegisterTask());
					}
				}
			}
		});
		
		//Background button changes start
		try {
			// getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then
			// throws NotFoundException, which leaves the layout's own button background in place.
			img=res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		} catch (Resources.NotFoundException nfe) {
			fileExist=false;
		}
		
		if(fileExist){
		btn.setBackgroundDrawable(img);
		}
		//Background button changes End
		
		dialogDismiss();
	}
	
	
	
	/**
	 * Attaches focus listeners to every text field: ordinary fields close any open date dialog and
	 * show the keyboard on focus, while the two date fields hide the keyboard and open their
	 * picker. It dereferences fields bound in setupUI, so it must run after them.
	 */
	private void dialogDismiss() {
		
		etfirstName.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    // Closes whichever date picker a date field has flagged before this field
		    	    // takes input, so a picker is not left over the keyboard.
		    	    if (existDOBDialog) {
		            	 dismissDialog(R.id.dateOfBirth);
		             }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		             
		    		// Keyboard visibility is forced only when focus arrives; losing focus leaves
		    		// the soft input mode as it is.
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	    });
		
		etlastName.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	    });
		
		etemail.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	    });
		
		// etphone, etfax, etmobilePhone and the other fields below are first bound here rather
		// than in setupUI.
		etphone = (EditText) findViewById(R.id.phone);
        etphone.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	    });
        
        etfax = (EditText) findViewById(R.id.fax);
        etfax.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	    });
        
        etmobilePhone = (EditText) findViewById(R.id.mobilePhone);
        etmobilePhone.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
			       		 dismissDialog(R.id.anniversaryDate);
			       		 }
		    		if(hasFocus) {
		    			// Gaining focus on mobile phone also re-enables touch focus on both date
		    			// fields before the keyboard is shown.
		    			etdateofBirth.setFocusableInTouchMode(true);
		    			etanniversaryDate.setFocusableInTouchMode(true);
		    			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    		}
		       }
	    });
        
        // The date field listeners close the other date field's dialog, swap the two flags and, on
        // gaining focus, hide the keyboard and open their own picker.
        etdateofBirth.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	       // The flag is set on gaining and on losing focus, so later focus changes
		    	       // elsewhere call dismissDialog for this picker id.
		    	       existDOBDialog = true;
		    	       if (existAnniversaryDialog) {
		       		 dismissDialog(R.id.anniversaryDate);
		     	    }
		    	       existAnniversaryDialog = false;
		    	       if(hasFocus) {
		    	    	   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					   	   showDialog(R.id.dateOfBirth);
		    	   }
		    	    
		    	    
		       }
		});
        
        etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
        etanniversaryDate.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	       // Mirrors the birth date listener: flags the anniversary dialog, closes the
		    	       // birth date dialog if flagged, and clears that flag.
		    	       existAnniversaryDialog = true;
		    	       if (existDOBDialog) {
		       		 dismissDialog(R.id.dateOfBirth);
		     	    }
		    	       existDOBDialog = false;
		    		   if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    			 showDialog(R.id.anniversaryDate);
		    		   }
					}
		});
        
        etcompanyName = (EditText) findViewById(R.id.companyName);
        etcompanyName.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        // address1, city and username reuse references bound in setupUI, so those lookups must
        // stay before the dialogDismiss call.
        etaddress1.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etaddress2 = (EditText) findViewById(R.id.address2);
        etaddress2.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etcity.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etpostalCode = (EditText) findViewById(R.id.postalCode);
        etpostalCode.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    	    if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etpwdHintAns = (EditText) findViewById(R.id.passwordHintAnswer);
        etpwdHintAns.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etcustomerNumber = (EditText) findViewById(R.id.customerNumber);
        etcustomerNumber.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });
        
        etuserName.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });

        // Binds the etpassword field; the earlier variable of this name in setupUI was a local.
        etpassword = (EditText) findViewById(R.id.password);
        etpassword.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
		       @Override
		       public void onFocusChange(View v, boolean hasFocus) {
		    	    if (existDOBDialog) {
		                 dismissDialog(R.id.dateOfBirth);
			        }
		    	    if (existAnniversaryDialog) {
		            	 dismissDialog(R.id.anniversaryDate);
			        }
		    		if(hasFocus) {
		    			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} 
		       }
	   });

	}
	 
	/**
	 * Applies the required list with true and the optional list with false, using the same
	 * resources that the validation and custom question code split by commas.
	 */
	private void displayFields() {
		AppUtil.displayFields(this, R.string.enroll_required_fields, true);
		AppUtil.displayFields(this, R.string.enroll_optional_fields, false);
	}

	/**
	 * Return a UserFields object from the fields filled in by the user
	 *
	 * @return The UserFields object
	 */
	private UserFields makeUserFields() {
		// Reads every value from the live views, so it must run on the main thread; RegisterTask
		// calls it in onPreExecute for that reason.
		UserFields u = new UserFields();
		u.setOptIn(optInHelper.getValue());
		// Salutation, state, country and hint question come from spinners through the helper that
		// accounts for their first entry.
		u.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
		u.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
		u.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
		u.setEmail(AppUtil.getEditTextValue(this, R.id.email));

		u.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
		u.setFax(AppUtil.getPhoneValue(this, R.id.fax));
		u.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));

		// Both dates come from their helpers rather than from the EditText text, which may have
		// been prefilled from preferences.
		u.setDateOfBirth(dateOfBirthHelper.asDate());
		u.setAnniversaryDate(anniversaryDateHelper.asDate());

		u.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
		u.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
		u.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
		u.setCity(AppUtil.getEditTextValue(this, R.id.city));
		u.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
		u.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
		u.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));

		u.setUsername(AppUtil.getEditTextValue(this, R.id.username));
        u.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        u.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.passwordHintQuestion));
        u.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.passwordHintAnswer));
        
        // Custom questions are sent only after a config has loaded, since only then can views with
        // these ids exist.
        if (enrollConfig !=null) {
        	int i;
			String customQuestionValue = "";
        	for (i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
        		// A missing view means that custom question was not built, and its position is
        		// skipped entirely.
        		View view = findViewById(CUSTOM_QUESTION_IDS[i]);
        		if (view != null) {
        			// An EditText question sends its text as typed.
        			if (view instanceof EditText) {
        				Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " EditText");
        				customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]); 
        			} else if (view instanceof Spinner) {
        				Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " Spinner");
        				AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);
        				Spinner spinner = (Spinner)view;
        				
        				// Position 0 is the prompt entry and INVALID_POSITION means an empty
        				// adapter; both send null as the answer.
        				int selection = spinner.getSelectedItemPosition();
        				if (selection == AdapterView.INVALID_POSITION || selection == 0) {
        					customQuestionValue = null;
        				} else {
	        				// Example: position 2 selects values[1] and its code is sent, not the
	        				// label that the spinner shows.
	        				EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
	        				if (eConfigSelFieldValues != null) {
	        					customQuestionValue = eConfigSelFieldValues[selection - 1].getCode();
	        				} else {
	        					customQuestionValue = null;
	        				}
        				}
        			}
        			// Positions are 1-based, so CUSTOM_QUESTION_IDS[0] is sent as custom question
        			// 1.
        			u.setCustomQuestion(customQuestionValue, i + 1);
        		}
        	}
        }

		return u;
	}
	
	/**
	 * Return a AccountFields object from the fields filled in by the user
	 *
	 * @return The AccountFields object
	 */
	private AccountFields makeAccountFields() {
		
		// Like makeUserFields it reads views and preferences, so RegisterTask builds it on the
		// main thread.
		AccountFields a = new AccountFields();
		ArrayList<ExternalAccount> list = new ArrayList<ExternalAccount>();

		ExternalAccount ea = new ExternalAccount();
		a.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customerNumber));
		// Favorite store is optional to the user, so look up the code of the
		// selected store in the loaded store list.
		
		a.setFavoriteStore(null);
		// The spinner is looked up again because its adapter is set only after the store list
		// loads.
		Spinner spinner = (Spinner)findViewById(R.id.favorite_store);
		if(spinner != null) {
			int spinnerPosition = spinner.getSelectedItemPosition();
			// Position 0 is the default prompt, so only positions from 1 name a store.
			if(spinnerPosition != AdapterView.INVALID_POSITION && spinnerPosition > 0) {
				// Example: spinner position 3 selects storeLocations.get(2); the list is non-null
				// here because the adapter was built from it in setupFavoriteStoresUI.
				a.setFavoriteStore(storeLocations.get(spinnerPosition - 1).getCode());
			}
		}
		
		// External Account section implementation  
		if(AppUtil.getStringToPrefs(getApplicationContext(), "user_ID") != null)
        {
			// The stored access token and id are paired with the external_identifier resource as
			// the integration name.
			ea.setAccessToken(AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken"));
			ea.setAccountCode(AppUtil.getStringToPrefs(getApplicationContext(), "user_ID"));
			ea.setIntegration(this.getResources().getString(R.string.external_identifier));
			
			list.add(ea);
        }
		
		a.setExternalAccounts(list);
		
		return a;
	}

	/**
	 * Return a map of the date/time entry helpers for the input fields of the
	 * enroll form, the keys are the names used on the entries from the XML file
	 *
	 * @return       The Map
	 */
	private Map<String, DatePickerHelper> getDateFields() {
		// Keys must match the field names used in the enroll_required_fields and unique_fields
		// resources, so renaming a key changes which fields are checked.
		Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
		dates.put("dateOfBirth", dateOfBirthHelper);
		dates.put("anniversaryDate", anniversaryDateHelper);
		return dates;
	}

	/**
	 * Return a map of the CheckBox entry helpers for the input
	 * fields of the enroll form, the keys are the names used on the entries
	 * from the XML file
	 *
	 * @return       The Map
	 */
	private Map<String, CheckBoxHelper> getCheckBoxFields() {
		// Same key contract as getDateFields: "optIn" must match the name used in the field lists.
		Map<String, CheckBoxHelper> checkboxes = new HashMap<String, CheckBoxHelper>();
		checkboxes.put("optIn", optInHelper);
		return checkboxes;
	}

	/**
	 * Return a list of field wrapper names from the XML enroll form
	 *
	 * @return       The list
	 */
	private List<String> getWrapperFields() {
		// Passed to AppUtil.orderFields in setupUI; both names are the date fields.
		List<String> wrappers = new ArrayList<String>();
		wrappers.add("dateOfBirth");
		wrappers.add("anniversaryDate");
		return wrappers;
	}

	/**
	 * Return a list of spinner widget names from the XML enroll form
	 *
	 * @return       The list
	 */
	private List<String> getSpinnerFields() {
		// Tells the validation helpers which named fields are spinners.
		List<String> spinners = new ArrayList<String>();
		spinners.add("salutation");
		spinners.add("stateProvince");
		spinners.add("passwordHintQuestion");
		spinners.add("country");
		return spinners;
	}
	
	/**
	 * Return a list of phone field names from the XML enroll form
	 * 
	 * @return 		The list
	 */
	private List<String> getPhoneFields() {
		// Tells the validation helpers which named fields hold phone numbers.
		List<String> phones = new ArrayList<String>();
		phones.add("phone");
		phones.add("fax");
		phones.add("mobilePhone");
		return phones;
	}

	/**
	 * Ensure that all of the required fields have been input. If any of the
	 * required fields are missing then a Toast with the required fields is
	 * displayed for the user to see and the method will return true
	 *
	 * @return       true if any required fields are missing, false otherwise
	 */
	private boolean validateRequiredFields() {
		// AppUtil returns the names of missing standard fields, and the two calls below append
		// missing custom questions and favorite store to the same list.
		List<String> emptyFields = AppUtil.requiredFields(this, R.string.enroll_required_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
		validateRequiredCustomFields(emptyFields);
		validateRequiredFavoriteStore(emptyFields);
		// Example: if custom2 is required and left empty the list holds "Custom2", and the toast
		// shows the required_fields_text string followed by that name on its own line.
		if (emptyFields.size() > 0) {
			StringBuilder sb = new StringBuilder(getString(R.string.required_fields_text));
			for (String field : emptyFields) {
				sb.append("\n").append(field);
			}
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}
	
	/**
	 * A convenient method to add each required custom question field with an empty EditText or an unselected
	 * Spinner to a list that contains all of the required fields that are missing.
	 */
	private void validateRequiredCustomFields(List<String> emptyFields) {
		
		// Parses the comma-separated required list with surrounding spaces trimmed, so "firstName,
		// custom2" gives "firstName" and "custom2".
		String fieldsStr = getString(R.string.enroll_required_fields);
		if (fieldsStr != null && fieldsStr.trim().length() > 0) {
			String[] fields = fieldsStr.split(",");
			ArrayList<String> reqFields = new ArrayList<String>();
			for (String field : fields) {
				reqFields.add(field.trim());
			}
			for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
				// Only custom questions that were actually built can be missing; absent views are
				// skipped.
				View view = findViewById(CUSTOM_QUESTION_IDS[i]);
				if (view != null) {
					// The list names use a lowercase "custom" prefix with 1-based numbers, so
					// index 1 checks "custom2".
					String fieldName = "custom" + (i + 1);
					boolean hasValue = false;
					if (view instanceof EditText) {
						Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " EditText");
						// Text made only of spaces counts as empty.
						if (AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null && !AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]).trim().equals("")) {
							hasValue = true;
						}
					} else if (view instanceof Spinner) {
						Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " Spinner");
						Spinner spinner = (Spinner)view;
						// As in makeUserFields, position 0 and INVALID_POSITION both mean no
						// answer.
						int selection = spinner.getSelectedItemPosition();
						if (selection == AdapterView.INVALID_POSITION || selection == 0) {
							hasValue = false;
						} else {
							hasValue = true;
						}
					}
					// The displayed name is capitalized, "Custom" + number, unlike the lowercase
					// name used for the lookup.
					if (reqFields.contains(fieldName) && !hasValue) {
						//If the custom question field is marked as a required field, and no information has been added then add the field to the emptyFields list.
						emptyFields.add("Custom" + (i+1));
					}
				}
			}
		}
	}
	
	/**
	 * A convenient method to add the Favorite Store Spinner field to the list of empty fields if it is visible and
	 * has no selection, or if it is marked as required and only the default entry is selected.
	 */
	private void validateRequiredFavoriteStore(List<String> emptyFields) {
		// Parses the required list the same way as validateRequiredCustomFields.
		String fieldsStr = getString(R.string.enroll_required_fields);
		if (fieldsStr != null && fieldsStr.trim().length() > 0) {
			String[] fields = fieldsStr.split(",");
			ArrayList<String> reqFields = new ArrayList<String>();
			for (String field : fields) {
				reqFields.add(field.trim());
			}
			View view = findViewById(R.id.favorite_store);
			// A hidden spinner is never reported, so the check applies only when
			// setupFavoriteStoresUI showed it.
			if (view != null && view.getVisibility() == View.VISIBLE) {				
				if (view instanceof Spinner) {
					Spinner spinner = (Spinner)view;
					int selection = spinner.getSelectedItemPosition();
					// An empty spinner is always reported while visible; the prompt entry at
					// position 0 is reported only when favoriteStore is required.
					if (selection == AdapterView.INVALID_POSITION || (selection == 0 && reqFields.contains("favoriteStore"))) {
						emptyFields.add(getString(R.string.favorite_store));
					} 

				}
			}
		}
	}

	/**
	 * Make a list of the names of the XML forms fields which must be unique
	 * between registered users.
	 *
	 * @return       The list of the unique fields
	 */
	private List<String> makeUniqueFieldsList() {
		// Builds the list from resources and helpers; RegisterTask calls it from doInBackground
		// when it registers.
		return AppUtil.uniqueFields(this, R.string.unique_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
	}
	
	/**
	 * Initialize the Favorite Store spinner UI inside of the enroll view.
	 * The spinner is only shown when stores were loaded and favoriteStore is
	 * listed among the required or optional fields.
	 */
	private void setupFavoriteStoresUI() {
		
		// Called from StoreInformationTask.onPostExecute; with no store list the spinner is
		// hidden.
		if (storeLocations != null) {
			ArrayList<String> optionalFields = null;
			ArrayList<String> requiredFields = null;
			
			//Build optional fields
			String optFieldsString = getString(R.string.enroll_optional_fields);
	        // The optional and required lists are parsed in the same way as in validation; an
	        // empty resource leaves the list null.
	        if (optFieldsString != null && optFieldsString.trim().length() > 0) {
	        	String[] fields = optFieldsString.split(",");
	        	if (fields != null && fields.length != 0) {
	        		optionalFields = new ArrayList<String>();
		    		for (int i = 0; i < fields.length; i++) {
		    			optionalFields.add(fields[i].trim());
		    		}
	        	} 
	        }
	        
	        //Build required fields
	        String reqFieldsString = getString(R.string.enroll_required_fields);
	        if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
	        	String[] fields = reqFieldsString.split(",");
	        	if (fields != null && fields.length != 0) {
	        		requiredFields = new ArrayList<String>();
		    		for (int i = 0; i < fields.length; i++) {
		    			requiredFields.add(fields[i].trim());
		    		}
	        	} 
	        }
	        
	        // The spinner is shown when favoriteStore appears in either list, whether required or
	        // optional.
	        boolean favorite_field = false;
	        if(optionalFields != null) {
	        	if (optionalFields.contains("favoriteStore")) {
	        		favorite_field = true;
	        	} 
	        } 
	        
	        if(requiredFields != null) {
	        	if (requiredFields.contains("favoriteStore")) {
	        		favorite_field = true;
	        	} 
	        } 
	        
	        if (favorite_field){
	    		ArrayList<String> stringStores = new ArrayList<String>();
	    		
	    		// The default entry sits at position 0 so that store i appears at position i + 1,
	    		// the offset makeAccountFields subtracts.
	    		stringStores.add(getString(R.string.favorite_store_spinner_default));
	    		for(int i = 0; i < storeLocations.size(); i++) {
	    			stringStores.add(storeLocations.get(i).getName());
	    		}
	    		
	    		Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringStores);
	    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		spinner.setAdapter(adapter);
	    		spinner.setVisibility(View.VISIBLE);
	    	} else {
	    		Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
	    		// Stores loaded but favoriteStore not listed, so the spinner is hidden.
	    		spinner.setVisibility(View.GONE);
	    	}
		} else {
    		Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
    		spinner.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Dynamically adds the custom questions from the enrollment config to the current Enroll activity.
	 * For EnrollmentConfigEntryField entries an EditText is added with the field label as its hint.
	 * For EnrollmentConfigSelectionField entries a Spinner is added whose first item is a prompt built from
	 * the field label, followed by the labels of the selectable values.
	 * Only custom questions listed among the required or optional fields are added.
	 */
	private void setupCustomQuestionsUI() { 
		// Custom question views are added to this container, which starts hidden and becomes
		// visible only when the config holds a customN field.
		LinearLayout custQuesLayout = (LinearLayout)findViewById(R.id.custom_questions_enroll_layout);
		
		custQuesLayout.setVisibility(View.GONE);
		
		// Without a config nothing is added and the container stays hidden.
		if (enrollConfig != null) {
		// Build parameters for the Spinner objects
			ViewPager.LayoutParams spinnerLayoutParams = new ViewPager.LayoutParams();
			spinnerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			spinnerLayoutParams.height =ViewGroup.LayoutParams.WRAP_CONTENT;
		// Build parameters for the EditText Objects.
			ViewPager.LayoutParams textLayoutParams = new ViewPager.LayoutParams();
			textLayoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			textLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
			// The optional and required lists are rebuilt here the same way as in
			// setupFavoriteStoresUI.
			ArrayList<String> optionalFields = null;
			ArrayList<String> requiredFields = null;
					
			//Build optional fields
			String optFieldsString = getString(R.string.enroll_optional_fields);
	        if (optFieldsString != null && optFieldsString.trim().length() > 0) {
	        	String[] fields = optFieldsString.split(",");
	        	if (fields != null && fields.length != 0) {
		    		optionalFields = new ArrayList<String>();
		    		for (int i = 0; i < fields.length; i++) {
		    			optionalFields.add(fields[i].trim());
		    		}
	        	} 
	        }
	        
	        //Build required fields
	        String reqFieldsString = getString(R.string.enroll_required_fields);
	        if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
	        	String[] fields = reqFieldsString.split(",");
	        	if (fields != null && fields.length != 0) {
		    		requiredFields = new ArrayList<String>();
		    		for (int i = 0; i < fields.length; i++) {
		    			requiredFields.add(fields[i].trim());
		    		}
	        	} 
	        }
	        
	        int custQuestNum;
	        boolean custom_field;
			// Only fields named custom1 to custom6, in any letter case, are handled; other config
			// fields are ignored here.
			for(EnrollmentConfigField field : enrollConfig.getConfig()) {
				if (field.getField().equalsIgnoreCase("custom1") || field.getField().equalsIgnoreCase("custom2") || field.getField().equalsIgnoreCase("custom3") || 
						field.getField().equalsIgnoreCase("custom4") || field.getField().equalsIgnoreCase("custom5") || field.getField().equalsIgnoreCase("custom6")) {
					
					// "custom" is six characters, so substring(6) of "custom3" is "3", giving
					// index 2 and the id CUSTOM_QUESTION_IDS[2]; a field that fails to parse is
					// logged and skipped.
					try {
						//Try to get customQuestionNum from enrollConfig
						custQuestNum = Integer.parseInt(field.getField().substring(6)) - 1;
					} catch(Exception e) {
						Log.e("Enroll.setupCustomQuestionsUI", "Unable to parse field from enrollment config to determine which custom question needs to be built.");
						continue;
					}
					
					// Check that this custom question is listed among the required or optional fields.
					custom_field = false;
					// A question is built only when its lowercase name appears in the optional or
					// required resource list.
					if(optionalFields != null) {
						if (optionalFields.contains("custom" + (custQuestNum + 1))) {
							custom_field = true;
						} 
					} 
					if(requiredFields != null) {
						if (requiredFields.contains("custom" + (custQuestNum + 1))) {
							custom_field = true;
						} 
					} 
					if (custom_field) {
						// The object class and the type string must both say selection; a field
						// that meets neither pair of conditions builds no view.
						if (field instanceof EnrollmentConfigSelectionField && field.getType().equalsIgnoreCase("selection")) {
							Log.v("Enroll.setupCustomQuestions", "SelectionField field");
							EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField)field;
							// Add Spinner object with data represented by enrollConfig
							Spinner spinner = new Spinner(this);
							// The first spinner entry is a prompt built from these resources
							// around the label; the prefix is trimmed before the label is
							// appended, the suffix is not.
							String prefix = getString(R.string.spinner_first_item_prefix);
							String suffix  = getString(R.string.spinner_first_item_suffix);
							
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
							adapter.add(prefix.trim() + selectionField.getLabel() + suffix);
							
							// The value labels follow the prompt in config order, which keeps
							// position p matched to values[p - 1].
							for (EnrollmentConfigSelectionFieldValues values : selectionField.getValues()) {
								adapter.add(values.getLabel());
							}
							
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							
							spinner.setAdapter(adapter);
							// Giving the spinner a fixed id lets makeUserFields and
							// validateRequiredCustomFields find it with findViewById.
							spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							spinner.setPrompt(selectionField.getLabel());
							
							
							spinner.setLayoutParams(spinnerLayoutParams);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(adapter);
							// Stores the values under the view id so a selected position can later
							// be turned into a code.
							customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum], selectionField.getValues());
							custQuesLayout.addView(spinner);
							
						} else if (field instanceof EnrollmentConfigEntryField && field.getType().equalsIgnoreCase("entry")) {
							// An entry question becomes a single-line EditText whose hint is the
							// label.
							Log.v("Enroll.setupCustomQuestions", "EntryField field");
							EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField)field;
							
							EditText editText = new EditText(this);
							editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							editText.setHint(entryField.getLabel());
							editText.setLayoutParams(textLayoutParams);
							editText.setSingleLine();
							// A maximum length is enforced only when the config gives a positive
							// one.
							if (entryField.getMaxLength() > 0) {
								InputFilter[] filter = {new InputFilter.LengthFilter(entryField.getMaxLength())};
								editText.setFilters(filter);
							} 
							
							custQuesLayout.addView(editText);
						} 
						
					} 
					
					// Set for every customN field reached here, even one that is not listed in the
					// resource lists and so added no view.
					custQuesLayout.setVisibility(View.VISIBLE);
				}
			} 
		}
	}
	
	/**
	 * the creation of date dialog with datepicker
	 */
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Birth date asks the helper for a picker with showDate false, anniversary with true; any
		// other id returns null.
		boolean showDate = true;
		DatePickerHelper h = null;
		
		if (id == R.id.dateOfBirth) {
		// The keyboard is hidden before the birth date picker is built.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			   showDate = false;
			   h = dateOfBirthHelper;
		  }
		
		if (id == R.id.anniversaryDate) {
			  h = anniversaryDateHelper;
		  }
		
		return h != null ? h.makeDatePickerDialog(this, showDate) : null;
	}
	
	
	/**
	 * Start the head task on the internal queue if no task is currently running.
	 */
	private void runQueue() {
		// Starts nothing while a task runs, so each callback must set mTask to null before calling
		// this method.
		if (mTask == null) {
	        if (!mQ.isEmpty()) {
	            // The polled task becomes mTask before it executes, so a second runQueue call made
	            // meanwhile does not start another.
	            mTask = mQ.poll();
	           // Every task of this screen takes Void parameters; executing through the wildcard
	           // type would pass an Object[] that the task's doInBackground cannot take.
	           ((AsyncTask<Void, ?, ?>) mTask).execute();
	        }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Whenever a configuration change is delivered here, the activity requests portrait
		// orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	@Override
	public void onPause() {
		// Dismissing the progress dialog on pause keeps it from outliving the visible screen; a
		// task finishing later finds it null and skips its own dismiss.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onPause();
		// Every pause wipes the form, for example when the privacy page opens, so typed values are
		// not kept when the user returns.
		ClearAllFields();
	}
	
	
	 /**
	  * Walks the direct children of field_layout and one level into LinearLayout children:
	  * EditTexts are emptied and spinners reset to position 0. Views nested deeper are left
	  * unchanged.
	  */
	 private void ClearAllFields()
     {
             //CLEAR ALL
             ViewGroup group = (ViewGroup) findViewById(R.id.field_layout);
             int count = group.getChildCount();
             View view;
             for (int i = 0; i < count; i++) {
                 view = group.getChildAt(i);

                     if (view instanceof LinearLayout) {
                         int count1 = ((LinearLayout) view).getChildCount();
                         for (int j = 0; j < count1; j++) {
                             View view1;
                             view1 = ((LinearLayout) view).getChildAt(j);
                             if (view1 instanceof EditText)
                                 ((EditText) view1).setText("");
                             if (view1 instanceof Spinner)//clear all spinner item
                                 ((Spinner) view1).setSelection(0);
                         }
                     }
                 
                 if (view instanceof EditText)
                     ((EditText) view).setText("");
                 else if (view instanceof Spinner)//clear all spinner item
                     ((Spinner) view).setSelection(0);
             }
     }
	
	/**
	 * Loads the enrollment config for the card template of the selected server, then builds the
	 * custom questions and lets the queue continue.
	 */
	private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {
		/**
		 * Chosen in onPreExecute by matching the saved server URL against the first three
		 * server_url entries; with no match it stays null.
		 */
		private String mCardTemplateCode;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a connection the task cancels itself, and completion then goes to
			// onCancelled, which clears mTask and runs the queue.
			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
			} else {
				// A dialog already on screen is reused rather than replaced.
				if (mProgressDialog == null) {
					mProgressDialog = AppUtil.showProgressDialog(Enroll.this, R.string.loading_title_label, R.string.loading_title_label, this);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				// With no saved choice the default server from resources is used.
				String server_selection_url = sharedPref.getString("server_key", Enroll.this.getString(R.string.server_selection_default));
				
				// card_template_code and server_url are parallel arrays: example, when the saved
				// URL equals serverUrls[1] the code is cardCode[1].
				String[] cardCode  = Enroll.this.getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = Enroll.this.getResources().getStringArray(R.array.server_url);

				if(server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} 
				else if(server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				}  
				else if(server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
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
			// Clearing mTask before runQueue lets the waiting store task start even though this
			// load was cancelled.
			mTask = null;
			runQueue ();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				//Retrieve enrollment config object containing information included in enrollment form.
				return AppUtil.sPxAPI.getEnrollmentConfig(Enroll.this, mCardTemplateCode);
			} catch (Exception e) {
				// Errors are returned as the result so onPostExecute can show them on the main
				// thread.
				return e;
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// On error the message is shown, enrollConfig keeps its previous value and the queue
			// still continues.
			if (result instanceof Exception) {
				Toast.makeText(Enroll.this, ((Exception)result).toString(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue ();
			} else {
				// Any result other than an EnrollmentConfig is treated as no config, and
				// setupCustomQuestionsUI then hides the custom questions container.
				if (result != null && result instanceof EnrollmentConfig) {
					enrollConfig = (EnrollmentConfig)result;
				} else {
					enrollConfig = null;
				}
				setupCustomQuestionsUI();
				mTask = null;
				runQueue ();
			} 
		}
	}
	
	/**
	 * Finds stores for the favorite spinner, near the device's last known position when one
	 * exists, otherwise by store group; it shows no progress dialog.
	 */
	private class StoreInformationTask extends AsyncTask<Void, Void, Object> {
		
		/**
		 * Picked in onPreExecute from favorite_store_group_code by server index; used only when no
		 * location fix is available.
		 */
		private String mStoreGroupCode;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a connection it cancels and onCancelled passes control to the queue.
			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
			} else {
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				String server_selection_url = sharedPref.getString("server_key", Enroll.this.getString(R.string.server_selection_default));

				String[] storeGroup = Enroll.this.getResources().getStringArray(R.array.favorite_store_group_code);
				String[] serverUrls = Enroll.this.getResources().getStringArray(R.array.server_url);
				
				// A single group entry is used as a switch: when it equals NO_STORE_GROUP_CODE the
				// task cancels, otherwise mStoreGroupCode is left unset.
				if(storeGroup.length == 1) {
					if(storeGroup[0].equals(NO_STORE_GROUP_CODE)) {
						cancel(true);
					}
				} else if(server_selection_url.equals(serverUrls[0])) {
					// With several entries, the entry at the index of the saved server URL is
					// used, as with card template codes.
					mStoreGroupCode = storeGroup[0];
				}  else if(server_selection_url.equals(serverUrls[1])) {
					mStoreGroupCode = storeGroup[1];
				} else if(server_selection_url.equals(serverUrls[2])) {
					mStoreGroupCode = storeGroup[2];
				} 
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// No dialog to dismiss here; the task only hands control back to the queue.
			mTask = null;
			runQueue();
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			// Stays null when the lookup is skipped by a parse failure, which makes
			// setupFavoriteStoresUI hide the spinner.
			List<Store> stores = null;
            Location location = null;
            // Only last known fixes are read; no new location request is made, so the fix may be
            // old or missing.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            
            // GPS is preferred and the network provider is the fallback.
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            	Log.v ("Enroll.StoreInformationTask", "GPS available, attempting to use location provided by GPS.");
            } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            	Log.v ("Enroll.StoreInformationTask", "GPS unavailable, attempting to use location provided by network provider.");
            } else {
            	Log.v ("Enroll.StoreInformationTask", "Couldn't ascertain location. Displaying all stores in results");
            }
            
            // With a fix, the nearest stores are searched within favorite_store_max_distance and
            // up to favorite_store_max_locations results.
            if (location != null) {
            	try {
            		// The distance is a string resource parsed to a number; a
            		// NumberFormatException is logged and leaves stores null rather than failing
            		// the task.
            		Double maxDistance = Double.parseDouble(getResources().getString(R.string.favorite_store_max_distance));
        			int maxLocations = getResources().getInteger(R.integer.favorite_store_max_locations);
            		stores = AppUtil.sPxAPI.nearbyLocations(Enroll.this, location.getLatitude(), location.getLongitude(), maxDistance, maxLocations, mLocationStoreGroupCode);
            	} catch (NumberFormatException e) {
            		Log.e("Enroll.StoreInformationTask", "NumberFormatException encountered while trying to get list of stores for spinner: " + e.getMessage());
            	} catch (Exception e) {
            		return e;
                }
            } else {
            	try {
					// Without a fix, all stores of the selected group are requested.
					stores = AppUtil.sPxAPI.getStoresByStoreGroup(Enroll.this, mStoreGroupCode);
				} catch (Exception e) {
					return e;
				} 
            }
            // A null list is a valid result meaning no stores, handled in onPostExecute.
            return stores;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Errors are shown and the queue continues; storeLocations keeps its earlier value.
			if (result instanceof Exception) {
				Toast.makeText(Enroll.this, ((Exception)result).toString(), Toast.LENGTH_LONG).show();
				mTask = null;
				runQueue ();
			} else {
				// The element type is not checked at run time, so the cast trusts the API to
				// return Store objects.
				if (result != null && result instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<Store> newStores = (List<Store>)result;
					storeLocations = newStores;
				} else {
					storeLocations = null;
				}
				setupFavoriteStoresUI();
				mTask = null;
				runQueue ();
			} 
		}
	}
	
	//Single sign-on login
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * SSOLoginTask signs in through single sign-on with the credentials just registered; this
		 * code is chosen from the saved server URL in onPreExecute like the other tasks.
		 */
		private String mCardTemplateCode;
		private final GuestAuthenticationFields mGuestFields;
		
		/**
		 * The fields carry the username and password copied from the registration.
		 */
		public SSOLoginTask(GuestAuthenticationFields fields) {
			mGuestFields = fields;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// No connection check is done here, unlike the other tasks.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
			String server_selection_url = sharedPref.getString("server_key", Enroll.this.getString(R.string.server_selection_default));		
			
			String[] cardCode  = Enroll.this.getResources().getStringArray(R.array.card_template_code);
			String[] serverUrls = Enroll.this.getResources().getStringArray(R.array.server_url);
			
			// Setup CardTemplateCode based on server URL selected.
			if(server_selection_url.equals(serverUrls[0])) {
				mCardTemplateCode = cardCode[0];
			} 
			else if(server_selection_url.equals(serverUrls[1])) {
				mCardTemplateCode = cardCode[1];
			}  
			else if(server_selection_url.equals(serverUrls[2])) {
				mCardTemplateCode = cardCode[2];
			}  
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
			runQueue ();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Passes the client id and secret from resources and the fixed scope string
				// "account_read user_read".
				AppUtil.sPxAPI.signInSSO(Enroll.this, 
						mCardTemplateCode,
						mGuestFields, 
						Enroll.this.getString(R.string.sso_client_id), 
						Enroll.this.getString(R.string.sso_client_secret), 
						"account_read user_read");
			} catch (Exception e) {
				// Failures are only logged; the task returns null either way, so the user sees no
				// error.
				Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Every run, successful or not, hands control back to the queue.
			mTask = null;
			runQueue ();
		}
	}

	//Register with User Fields and Account Fields
	private class RegisterTask extends AsyncTask<Void, Void, Object> {
		
		/**
		 * Chosen from the saved server URL in onPreExecute and used only by createAndRegister.
		 */
		private String mCardTemplateCode;
		/*UserFields used for the registration */
		private UserFields mUserFields;
		/*AccountFields used for the registration */
		private AccountFields mAccountFields;
		/*Sign-in state when Next was pressed; the layout listener updates isSignedIn once createAndRegister signs in */
		private final boolean mSignedIn = isSignedIn;
		
		/**
		 * Builds the request data on the main thread, where the views can be read, before
		 * doInBackground sends it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a connection the task cancels; onCancelled dismisses any dialog and runs the
			// queue.
			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
			} else {
				if (mProgressDialog == null) {
					mProgressDialog = AppUtil.showProgressDialog(Enroll.this, R.string.loading_title_label, R.string.loading_title_label, this);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();

				}
				// The form is captured at this point, so edits made while the request runs are not
				// sent.
				mUserFields = makeUserFields();
				mAccountFields = makeAccountFields();
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				String server_selection_url = sharedPref.getString("server_key", Enroll.this.getString(R.string.server_selection_default));		
				
				String[] cardCode  = Enroll.this.getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = Enroll.this.getResources().getStringArray(R.array.server_url);
				
				// Setup CardTemplateCode based on server URL selected.
				if(server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} 
				else if(server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				}  
				else if(server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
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
			runQueue ();
		}

		/**
		 * Returns null for success and the exception for failure; onPostExecute branches on that.
		 */
		@Override
		protected Object doInBackground(Void... params) {
			try {
				// A task cancelled before this point sends nothing.
				if (!isCancelled()) {
					// A signed-out user gets createAndRegister with the card template code; a
					// signed-in user gets register for the existing session.
					if(!mSignedIn){
						AppUtil.sPxAPI.createAndRegister(Enroll.this, mUserFields, mAccountFields, makeUniqueFieldsList(), mCardTemplateCode);
					}
					else {
						AppUtil.sPxAPI.register(Enroll.this, mUserFields, mAccountFields, makeUniqueFieldsList());
					} 
					return null;
				}
			} catch (Exception e) {
				return e;	
			}
			// Reached only when cancelled, and then onCancelled, not onPostExecute, receives the
			// result.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// The dialog is closed before any outcome is shown.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			   // Null means the registration call returned without an exception.
			   if (result == null) {
				// Updates the API object's default identity before any sign-in or navigation.
				AppUtil.sPxAPI.updateDefaultIdentity(Enroll.this);
				//Sign in through SSO with the new credentials if SSO is configured in the resources.
				GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
				// The username and password just registered are reused for single sign-on.
				gaFields.setUsername(mUserFields.getUsername());
				gaFields.setPassword(mUserFields.getPassword());
				Resources res = getResources();
				// The is_sso_configured resource decides whether a single sign-on login follows.
				if(res.getBoolean(R.bool.is_sso_configured)){
					// While mTask is non-null, as it is when this registration was started
					// directly or by runQueue, the SSO task replaces it as the running task.
					if(mTask != null){
						mTask = new SSOLoginTask(gaFields).execute();
					}
					else{
						runQueue ();
					}
				} else {
					// Without SSO the registration is finished, so the queue may continue.
					mTask = null;
					runQueue ();
				}
				// Navigation uses the sign-in state captured at construction, since isSignedIn may
				// change once createAndRegister signs the user in.
				if (!mSignedIn) { 
				   Intent welcomeIntent = new Intent(Enroll.this, Welcome.class);
				   startActivity(welcomeIntent);
				}
				else {
					Intent balanceIntent = new Intent(Enroll.this, Balance.class);
					startActivity(balanceIntent);
				}
			} else if (result instanceof PxUniquenessException) {
				// A uniqueness failure names the field that clashes with an existing user, and the
				// user stays on the form.
				Toast.makeText(Enroll.this, AppUtil.formatUniquenessError(Enroll.this, ((PxUniquenessException)result).getField()), Toast.LENGTH_SHORT).show();
				mTask = null;
				runQueue ();
			} else if (result instanceof PxInvalidInputsException) {
				// Invalid inputs are shown per field through AppUtil, and the form stays for
				// correction.
				Toast.makeText(Enroll.this, AppUtil.formatInvalidInputsError(Enroll.this, ((PxInvalidInputsException)result).getErrorsByField()), Toast.LENGTH_SHORT).show();
				mTask = null;
				runQueue ();
			} else {
				// Other exceptions are mapped to a message from their text; a non-exception result
				// shows nothing and only releases the queue.
				if (result instanceof Exception) {
					Toast.makeText(Enroll.this, AppUtil.mapError(Enroll.this, ((Exception)result).getMessage()), Toast.LENGTH_SHORT).show();
				}
				mTask = null;
				runQueue ();
			}
		}
	}
}
