/*
 * Runs the sign-in screen, where a guest signs in with a username and password or through Facebook
 * login and is then sent on to enrollment, card entry, balance or home screens. On creation,
 * CheckSavedCards looks for a saved card; if one exists it chains into SignInWithExistingCardTask,
 * which may in turn start SSOLoginTask. A successful Facebook login fires an asynchronous Graph
 * "me" request, and that request's callback fills the user fields and starts SignInTask with
 * credentials from makeFields. All the tasks share the single mProgressDialog and mTask fields and
 * the static AppUtil.sPxAPI, and each task clears both fields when it ends. onSaveInstanceState
 * keeps a running SignInTask's fields and API so that onCreate can restart it after recreation.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Class for Signing in the App through Facebook or with Guest Account.
 *
 */
public class SocialLogin extends Activity {

    /**
     * A share action waiting for login to finish. handlePendingAction runs it and resets it to
     * NONE, and it survives recreation through PENDING_ACTION_BUNDLE_KEY.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }
    public Button btn;
    /**
     * Holds the home tab button looked up as a ToggleButton. setupUI keeps it pressed and not
     * clickable so that it marks the current tab.
     */
    private static ToggleButton select;
    /**
     * A popup built from the social_context_menu layout. pop_Function shows it from the bottom
     * edge, and SignInTask also shows it when a non-user-initiated sign-in gets a PxException with
     * reverse enrollment enabled.
     */
    private PopupWindow mpopup;
    private View popUpView;
    LinearLayout mainLayout;
    boolean isSignedIn;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    public EditText userName;
    public String integrationId;
    public String externalIdentifier;
    public EditText passWord;
    public String userNamefield;
    public String userPasswordfield;
    LoginButton mButtonLogin;
    /**
     * The Facebook token string, set in onSuccess. makeFields sends it as the external access
     * token, and updateUI writes profile details to preferences only once it is non-null.
     */
    public String user_AccessToken;
    private ProfileTracker profileTracker;
    /*
    For User Details from Facebook
     */
    public String user_ID;
    /**
     * These and user_ID above are filled from the Graph response or the current Profile.
     * makeFields sends user_ID as the external account code, so it is null for a plain username
     * sign-in made before any Facebook login.
     */
    public String user_FirstName;
    public String user_Lastname;
    public String user_Name;
    public String user_Birthday;
    public String user_Location;
    public String user_Address;
    public String externalCode;
    public TextView no_user_found;
    /**
     * The bundle key under which onSaveInstanceState stores pendingAction's constant name.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.jalvivio.client.android.app.activity.SocialLogin:PendingAction";
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * One progress dialog shared by every task. Each onPreExecute creates it only when it is null,
     * and whichever task finishes or cancels first dismisses it and sets it back to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The sign-in task currently tracked. onSaveInstanceState saves it only when it is a
     * SignInTask, the forgot-password link cancels it, and every task sets it to null when it
     * ends.
     */
    private AsyncTask<?, ?, ?> mTask;
    public TextView txtForgot;
    public TextView or_aboveFB;

    /**
     * Set true only by the sign-in button. In SignInTask's PxException branch, true shows a "No
     * matching guests found" toast and resets the flag, while false, as on the Facebook path,
     * leads to card entry or the enroll popup.
     */
    Boolean exception_User = false;

    /**
     * Builds the screen, wires the Facebook login and share callbacks, restores a saved sign-in,
     * and starts the saved-card check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The SDK is initialized before the layout is inflated because the layout contains the
        // SDK's LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        setContentView(R.layout.social_login);
        userName = (EditText) findViewById(R.id.username);
        passWord = (EditText) findViewById(R.id.password);
        or_aboveFB = (TextView) findViewById(R.id.or);
        no_user_found = (TextView) findViewById(R.id.no_user_found);
        // Computed once from the static API instance at creation time.
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        mainLayout = (LinearLayout) findViewById(R.id.bottombar);
        // setupUI has to run after the views above are found, because it uses userName, passWord
        // and or_aboveFB and assigns mButtonLogin, which the login setup below uses.
        setupUI();
        // Starts the startup check for a saved card. If one is found, its onPostExecute chains an
        // automatic sign-in with that card.
        new CheckSavedCards().execute();
        // Any cached Facebook token is logged out, so each visit goes through a fresh login, and
        // onSuccess is what supplies user_AccessToken.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
        mButtonLogin.setReadPermissions(Arrays.asList("public_profile, email,user_birthday,user_location"));
        // A single callback manager serves both the login button and the share dialog.
        // onActivityResult forwards to it, and without that forwarding neither callback would
        // fire.
        callbackManager = CallbackManager.Factory.create();
        mButtonLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Keeps the raw token string for makeFields and updateUI before the profile
                // request goes out.
                user_AccessToken = loginResult.getAccessToken().getToken();

                // The Graph request completes later on its own callback, so user_ID and the other
                // profile fields are set only inside onCompleted, and the sign-in is started from
                // there and not from onSuccess.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                // optString returns an empty string for a missing key, so absent
                                // profile values become "" and not null.
                                String email = object.optString("email");
                                AppUtil.saveStringToPrefs(getApplicationContext(), "user_Email", email);
                                user_ID = object.optString("id");
                                user_Birthday = object.optString("birthday");
                                user_Location = object.optString("hometown");
                                user_Address = object.optString("address");
                                // Runs updateUI again now that user_ID, birthday, location and
                                // address are known, so those values reach preferences.
                                updateUI();
                                mButtonLogin.setVisibility(View.GONE);
                                or_aboveFB.setVisibility(View.GONE);
                                // makeFields sends the typed username and password only when the
                                // username box has non-blank text; otherwise only the external
                                // Facebook identifiers identify the guest.
                                GuestAuthenticationFields fields = makeFields();
                                // The one-argument SignInTask constructor replaces AppUtil.sPxAPI
                                // with a new instance before the task runs.
                                mTask = new SignInTask(fields).execute();
                            }
                        });
                // The "fields" parameter limits which profile fields the Graph response returns.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);


                // The request is asynchronous, so handlePendingAction and updateUI below run
                // before onCompleted and see the profile fields as they were before this login.
                request.executeAsync();
                handlePendingAction();
                updateUI();
            }

            @Override
            public void onCancel() {
                // The alert appears only when an action was pending. The pending action is then
                // cleared so it is not retried.
                if (pendingAction != PendingAction.NONE) {
                    showAlert();
                    pendingAction = PendingAction.NONE;
                }
                updateUI();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("FacebookException-onError", "FacebookException-onError" + exception);
                // Only authorization failures with a pending action produce an alert. Other errors
                // are just logged before the UI refresh.
                if (pendingAction != PendingAction.NONE && exception instanceof FacebookAuthorizationException) {
                    showAlert();
                    pendingAction = PendingAction.NONE;
                }
                updateUI();
            }

            private void showAlert() {
                new AlertDialog.Builder(SocialLogin.this)
                        .setTitle(R.string.cancelled)
                        .setMessage(R.string.permission_not_granted)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });

        // The share dialog reports through the same callbackManager, so its results also arrive by
        // way of onActivityResult.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        // When the activity is recreated, restores a sign-in that was in flight along with the
        // pending action.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("task")) {
                String task = savedInstanceState.getString("task");
                // These values were written by onSaveInstanceState as Serializable, and the API
                // instance is written only alongside a running SignInTask.
                GuestAuthenticationFields fields = (GuestAuthenticationFields) savedInstanceState.getSerializable("fields");
                JalvivioAPI api = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
                AppUtil.sPxAPI = api;

                // Only SignInTask is ever saved. The two-argument constructor keeps the restored
                // API instead of building a new one.
                if (task.equals("SignInTask")) {
                    mTask = new SignInTask(api, fields).execute();
                }
            }
            // onSaveInstanceState always writes this key, so for a bundle it produced, valueOf
            // receives a valid constant name.
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }
        // Creates the API only when neither an earlier screen nor the restore above has supplied
        // one.
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
        }
        // The profile loads after the token, so this tracker calls updateUI again once
        // Profile.getCurrentProfile becomes non-null. It is stopped in onDestroy.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                updateUI();
                if (currentProfile != null) {

                    //Access Facebook data
                    currentProfile.getLastName();
                    currentProfile.getMiddleName();
                    currentProfile.getName();
                }
                // Dispatches any pending action once the profile change has been applied.
                handlePendingAction();
            }
        };
        //set background image of blur
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        // Runs after setupUI, so the two buttons it restyles are already in the inflated layout.
        applyGenericImage();
    }

    /**
     * Applies generic image to the Sign In and Create Account buttons
     * if add_card_button_image or sign_in_button_image are not found in the images directory
     */
    private void applyGenericImage() {
        // For each of the two buttons, tries a button-specific drawable first, then
        // generic_button_image, and otherwise leaves the layout's background.
        Resources res = getResources();
        Button btnregister = (Button) findViewById(R.id.create_account);
        Button btnsignin = (Button) findViewById(R.id.signin_btn);

        // One flag is reused for every lookup, so it is reset to true before each new attempt.
        Boolean fileExist = true;

        Drawable addcardimg = null;
        Drawable signinimg = null;
        try {
            // getIdentifier returns 0 for a name that is not packaged, and getDrawable(0) throws
            // Resources.NotFoundException; that exception is the only signal that the image is
            // missing.
            addcardimg = res.getDrawable(res.getIdentifier("add_card_button_image", "drawable", getPackageName()));
        } catch (Resources.NotFoundException e) {
            fileExist = false;
        }

        if (fileExist) {
            btnregister.setBackgroundDrawable(addcardimg);
            // The label is cleared only when the button-specific image is used. The generic image
            // keeps the button's text.
            btnregister.setText("");
        } else {
            // Fallback: with no add_card_button_image, the generic image is tried. If that is also
            // missing, the button stays as the layout defines it.
            fileExist = true;
            try {
                addcardimg = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
            } catch (Resources.NotFoundException e) {
                fileExist = false;
            }
            if (fileExist) {
                btnregister.setBackgroundDrawable(addcardimg);
            }
        }

        // Repeats the same two-step lookup for the sign-in button with sign_in_button_image.
        fileExist = true;
        try {
            signinimg = res.getDrawable(res.getIdentifier("sign_in_button_image", "drawable", getPackageName()));
        } catch (Resources.NotFoundException e) {
            fileExist = false;
        }
        if (fileExist) {
            btnsignin.setBackgroundDrawable(signinimg);
            btnsignin.setText("");

        } else {
            fileExist = true;
            try {
                signinimg = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
            } catch (Resources.NotFoundException e) {
                fileExist = false;
            }
            if (fileExist) {
                btnsignin.setBackgroundDrawable(signinimg);
            }
        }
    }

    /**
     * Sets up all the UI elements.
     */
    private void setupUI() {
        // Captures the box contents only at setup. makeFields reads the boxes again at click time
        // instead of these copies.
        userNamefield = userName.getText().toString();
        userPasswordfield = passWord.getText().toString();
        // Sets the default typeface while the transformation method masks the typed characters.
        passWord.setTypeface(Typeface.DEFAULT);
        passWord.setTransformationMethod(new PasswordTransformationMethod());
        mButtonLogin = (LoginButton) findViewById(R.id.login_button);
        // The login button and the "or" label are made visible only when this resource flag is
        // true.
        if (getResources().getBoolean(R.bool.isFacebookSignInEnabled)) {
            mButtonLogin.setVisibility(View.VISIBLE);
            or_aboveFB.setVisibility(View.VISIBLE);
        }
        popUpView = getLayoutInflater().inflate(R.layout.social_context_menu, null);
        // The final true makes the popup focusable, so it takes input while it is shown.
        mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mpopup.dismiss();
            }
        });
        txtForgot = (TextView) findViewById(R.id.forgot_password);
        txtForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels any running sign-in before leaving, so its result cannot navigate away;
                // onCancelled dismisses the shared dialog and clears mTask.
                if (mTask != null) {
                    mTask.cancel(true);
                    mTask = null;
                }
                // Passes the typed username to ResetPassword as the "username" extra.
                EditText m_userName = (EditText) findViewById(R.id.username);
                Intent intent = new Intent(SocialLogin.this, ResetPassword.class);
                intent.putExtra("username", m_userName.getText().toString());
                startActivity(intent);
            }
        });
        // ------------------------------Application Bar----------------------------------------------
        btn = (Button) findViewById(R.id.homebtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new copy.
                startActivity(new Intent(SocialLogin.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        // This is the same view as homebtn. setOnClickListener made it clickable, so
        // setClickable(false) is called afterwards to keep the home listener from firing on this
        // screen.
        select = (ToggleButton) findViewById(R.id.homebtn);
        select.setPressed(true);
        select.setClickable(false);

        btn = (Button) findViewById(R.id.locationbtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SocialLogin.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        btn = (Button) findViewById(R.id.embeddedbrowserbtn);
        btn.setVisibility(View.VISIBLE);
        String isBrowser = getString(R.bool.embedded_browser_enabled);
        Boolean isBrowserEnabled = new Boolean(isBrowser);
        if (isBrowserEnabled) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The embedded browser opens only when URLValidation accepts its address.
                    URLValidation urlValidator = new URLValidation(SocialLogin.this);
                    if (urlValidator.validateUrl()) {
                        startActivity(new Intent(SocialLogin.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                }
            });
        }

        btn = (Button) findViewById(R.id.accountbtn);
        // The account tab is hidden on this screen.
        btn.setVisibility(View.GONE);
        //-------------------------------------------------------------------------------------------
        btn = (Button) findViewById(R.id.signin_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuestAuthenticationFields fields = makeFields();
                // Marks this sign-in as user-initiated, so a PxException shows a toast instead of
                // starting enrollment.
                exception_User = true;
                mTask = new SignInTask(fields).execute();
                hideKeyboard();
            }
        });
        btn = (Button) findViewById(R.id.create_account);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a Facebook token was stored earlier, clears the stored profile keys before
                // account creation starts. The token key itself stays in place.
                if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Email", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_externalIdentifier", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_FirstName", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_ID", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Name", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Lastname", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Birthday", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Location", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "user_Address", null);

                }
                if (getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                    pop_Function();
                } else {
                    Intent intent = new Intent(SocialLogin.this, AddCard.class);
                    startActivity(intent);
                }
                hideKeyboard();
            }

        });
        //hide the bottom bar while the soft keyboard is shown
        final View activityRootView = findViewById(R.id.social_login);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats a large gap between the root view's height and the visible frame as the
                // soft keyboard. For example, a root of 1920 px with a visible frame of 1000 px
                // gives 920 > 100, so the bottom bar is hidden; without the keyboard, only a small
                // gap such as the status bar remains, and the bar is shown.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    mainLayout.setVisibility(View.GONE);
                } else {
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activateApp here pairs with deactivateApp in onPause for Facebook app-event logging.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a SignInTask is persisted. Its private mFields is reachable because the task is an
        // inner class of this activity.
        if (mTask != null && mTask instanceof SignInTask) {
            outState.putString("task", "SignInTask");
            outState.putSerializable("fields", ((SignInTask) mTask).mFields);
            outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        }
        // The pending action name is always stored, so onCreate can call valueOf on it.
        super.onSaveInstanceState(outState);
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands login and share results to the SDK callbacks registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the profile tracker so that it does not call updateUI on a destroyed activity.
        profileTracker.stopTracking();
    }

    private void updateUI() {
        // Both a token and a loaded Profile are required. The profile may arrive after the token,
        // which is why profileTracker calls this method again.
        boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();

        if (enableButtons && profile != null) {
            integrationId = getString(R.string.client_id);
            externalIdentifier = getResources().getString(R.string.external_identifier);
            user_Name = profile.getName();
            user_FirstName = profile.getFirstName();
            user_Lastname = profile.getLastName();
            if (user_AccessToken != null) {
                // The fields are persisted only after a login in this activity has set
                // user_AccessToken. The create-account button clears these same keys when a token
                // is stored.
                mButtonLogin.setVisibility(View.GONE);
                or_aboveFB.setVisibility(View.GONE);
                //store the facebook details in the preferences
                AppUtil.saveStringToPrefs(this, "user_AccessToken", user_AccessToken);
                AppUtil.saveStringToPrefs(this, "user_externalIdentifier", externalIdentifier);
                AppUtil.saveStringToPrefs(this, "user_FirstName", user_FirstName);
                AppUtil.saveStringToPrefs(this, "user_ID", user_ID);
                AppUtil.saveStringToPrefs(this, "user_Name", user_Name);
                AppUtil.saveStringToPrefs(this, "user_Lastname", user_Lastname);
                AppUtil.saveStringToPrefs(this, "user_Birthday", user_Birthday);
                AppUtil.saveStringToPrefs(this, "user_Location", user_Location);
                AppUtil.saveStringToPrefs(this, "user_Address", user_Address);
            }
        }
    }

    private void handlePendingAction() {
        // pendingAction is reset before the dispatch, so each action runs at most once even if its
        // handler triggers another call here.
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                postPhoto();
                break;
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
        }
    }

    private void postStatusUpdate() {
    }

    private void postPhoto() {

    }

    /**
     * Results from shareDialog arrive here through callbackManager. Errors show the SDK's message
     * in an alert.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            String title = getString(R.string.error);
            String alertMessage = error.getMessage();
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            // A success alert is shown only when the share returns a post id, which fills the
            // successfully_posted_post format string.
            if (result.getPostId() != null) {
                String title = getString(R.string.success);
                String id = result.getPostId();
                String alertMessage = getString(R.string.successfully_posted_post, id);
                showResult(title, alertMessage);
            }
        }

        private void showResult(String title, String alertMessage) {
            new AlertDialog.Builder(SocialLogin.this)
                    .setTitle(title)
                    .setMessage(alertMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };
    /**
     * Make up the guest authentication fields for SignIn task.
     *
     * @return GuestAuthenticationFields object containing credentials for SignIn.
     */
    private GuestAuthenticationFields makeFields() {
        GuestAuthenticationFields ga = new GuestAuthenticationFields();
        // Username and password are set only when the trimmed username is non-empty. For example,
        // "  " counts as empty, so the guest is identified only by the external fields.
        if (userName.getText().toString().trim().length() > 0) {
            ga.setUsername(AppUtil.getEditTextValue(this, R.id.username));
            ga.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        }
        // The external fields are always set and hold null until a Facebook login has filled
        // user_ID and user_AccessToken.
        ga.setExternalAccountCode(user_ID);
        ga.setExternalIdentifier(getResources().getString(R.string.external_identifier));
        ga.setExternalAccessToken(user_AccessToken);
        return ga;
    }

    /**
     * Displays Enroll New card options.
     */
    private void pop_Function() {
        mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
        // Shows the enroll options popup anchored to the bottom of the screen.
        mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
        // The listeners are attached again on every call, and the shared btn field is reused for
        // each popup button.
        btn = (Button) popUpView.findViewById(R.id.I_Have_a_Card);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SocialLogin.this, AddCard.class);
                startActivity(intent);
                mpopup.dismiss();
            }
        });
        btn = (Button) popUpView.findViewById(R.id.I_Need_a_Card);
        // With reverse enrollment off, the "need a card" option is hidden and AddCard is opened at
        // once.
        if (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
            btn.setVisibility(View.GONE);
            Intent intent = new Intent(SocialLogin.this, AddCard.class);
            startActivity(intent);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SocialLogin.this, Enroll.class);
                startActivity(intent);
                mpopup.dismiss();
            }
        });
        btn = (Button) popUpView.findViewById(R.id.settings_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopup.dismiss();
            }
        });
    }

    /**
     * Hides the virtual keyboard.
     */
    private void hideKeyboard() {
        // Does nothing when no view has focus, since there is no window token to hide the keyboard
        // from.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Locks the screen to portrait whenever a configuration change is delivered to this
        // activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Task class for doing SignIn operation.
     */
    private class SignInTask extends AsyncTask<Void, Void, Object> {
        /**
         * Final credentials for this attempt. onSaveInstanceState reads them so the attempt can be
         * restarted.
         */
        private final GuestAuthenticationFields mFields;
        private String mCardTemplateCode;

        public SignInTask(GuestAuthenticationFields fields) {
            mFields = fields;
            // The constructor runs on the UI thread before execute and swaps in a new API instance
            // for this sign-in.
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
        }

        public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
            mFields = fields;
            // Used after recreation, so the restored API, which carries the earlier state, is
            // kept.
            AppUtil.sPxAPI = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline: shows a toast and cancels. doInBackground still runs but skips the call
            // because isCancelled is true, and onCancelled then runs instead of onPostExecute.
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.notConnectedToast(SocialLogin.this);
                cancel(true);
            } else {
                // show progress dialog
                if (mProgressDialog == null) {
                    // A dialog is created only when none is showing, and it cannot be cancelled by
                    // touch or back.
                    mProgressDialog = AppUtil.showProgressDialog(SocialLogin.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }

                // pick the card template code matching the selected server
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                // Picks the card template whose index matches the selected server. For example, if
                // the stored server_key equals serverUrls[1], then mCardTemplateCode is
                // cardCode[1]. If none of the first three entries match, the code stays null. Both
                // arrays need at least three entries for the unmatched case to reach the third
                // check.
                String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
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
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                AccountInformation accInfo = null;
                // Skips the network sign-in when the task was cancelled in onPreExecute.
                if (!isCancelled()) {
                    accInfo = AppUtil.sPxAPI.signIn(SocialLogin.this, mCardTemplateCode, mFields);
                }
                return accInfo;
            } catch (Exception e) {
                // Failures are returned as the result instead of being thrown, so onPostExecute
                // can branch on the exception type on the UI thread.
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
            // Parse the account status returned with the response
            String resultMessage, message, accountMessage = "";
            // The API's account status string, read after the attempt whether or not it succeeded.
            // accountMessage stays "" unless the status is INVALID_STATUS or SUCCESS.
            resultMessage = AppUtil.sPxAPI.returnAccountStatus();
            if (resultMessage != null && resultMessage != "") {
                // Parses comma-separated key:value pairs. For a value such as
                // "status":"SUCCESS","a":"b","state":"SUSPENDED", the first pair gives SUCCESS, so
                // the value of the third pair, SUSPENDED, becomes accountMessage. INVALID_STATUS
                // reads the second pair instead. Each pair read must contain a colon.
                message = resultMessage.split(",")[0].split(":")[1].toString().replace("\"", "");
                if (message.toUpperCase().equals("INVALID_STATUS")) {
                    accountMessage = resultMessage.split(",")[1].split(":")[1].toString().replace("\"", "");
                } else if (message.toUpperCase().equals("SUCCESS")) {
                    accountMessage = resultMessage.split(",")[2].split(":")[1].toString().replace("\"", "");
                }
            }

            // For a non-exception result, a terminated or suspended status only adds a toast; the
            // navigation in the final else below still happens.
            if (!(result instanceof Exception)) {
                if (accountMessage != "") {
                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(SocialLogin.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(SocialLogin.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // How a PxException is handled depends on who started the sign-in.
            if (result instanceof PxException) {
                if (((PxException) result).getResponse().contains("authentication.no_matching_guests")) {

                }
                // User-initiated: reports the failure and resets the flag. The Facebook path
                // instead goes to AddCard, or with reverse enrollment on, shows the popup with its
                // "no user found" label.
                if (exception_User) {
                    Toast.makeText(SocialLogin.this, "No matching guests found", Toast.LENGTH_LONG).show();
                    exception_User = false;
                } else if (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                    //Creating account with our login details
                    Intent intent = new Intent(SocialLogin.this, AddCard.class);
                    startActivity(intent);
                } else {
                    // Shows the popup and reveals the popup's own no_user_found label before
                    // pop_Function wires the buttons.
                    mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
                    mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
                    no_user_found = (TextView) popUpView.findViewById(R.id.no_user_found);
                    no_user_found.setVisibility(View.VISIBLE);
                    pop_Function();
                }
            }
            // A separate if chain from the one above. Every branch of this chain ends by clearing
            // mTask.
            if (result instanceof PxInsufficientAuthInfoException) {
                List<AuthenticationMethod> methods = ((PxInsufficientAuthInfoException) result).getAuthenticationMethods();
                // cannot sign in due to insufficient authentication information
                // for any of the applicable authentication methods
                TextView textView = (TextView) findViewById(R.id.add_card_section_title);
                // Retitles the add-card section, and displayFields reveals the fields each
                // authentication method still requires.
                textView.setText(R.string.add_card_section_title_post);

                if (methods != null) {
                    for (AuthenticationMethod method : methods) {
                        // find out what fields are required for a particular authentication method
                        AppUtil.displayFields(SocialLogin.this, method.getRequiredFields());
                        Log.i(toString(), "Required Fields: " + method.getRequiredFields());
                    }
                }

                Toast.makeText(SocialLogin.this, getString(R.string.more_auth_fields_required), Toast.LENGTH_SHORT).show();
                mTask = null;
            } else if (result instanceof PxInvalidInputsException) {
                // Several things could cause the input values to be invalid
                // - a validation occurred on the passed value
                // - another from of business logic restricted the passed value
                PxInvalidInputsException e = (PxInvalidInputsException) result;
                Toast.makeText(SocialLogin.this, AppUtil.formatInvalidInputsError(SocialLogin.this,
                        e.getErrorsByField()), Toast.LENGTH_SHORT).show();
                mTask = null;
            } else if (result instanceof Exception) {
                // A PxException was reported above; any other failure shows its message even
                // without an account status.
                if (accountMessage != "" || !(result instanceof PxException)) {
                    // For example, a non-PxException with an empty accountMessage matches neither
                    // status and falls through to the mapped error message.
                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(SocialLogin.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(SocialLogin.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SocialLogin.this,
                                AppUtil.mapError(SocialLogin.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
                mTask = null;
            } else {
                // Success: an unregistered account goes to Enroll, and a registered one goes to
                // Balance after the stored card numbers are cleared.
                AccountInformation accInfo = (AccountInformation) result;
                if (!accInfo.isRegistered()) {
                    // Enroll
                    startActivity(new Intent(SocialLogin.this, Enroll.class));
                } else {
                    // clear the stored card numbers
                    AppUtil.saveStringToPrefs(SocialLogin.this, "loc_printed_card_number", null);
                    // These card preference keys are reset before Balance opens.
                    AppUtil.saveStringToPrefs(SocialLogin.this, "printed_card_number", null);
                    AppUtil.saveStringToPrefs(SocialLogin.this, "corporate_checkin", null);
                    // Balance
                    startActivity(new Intent(SocialLogin.this, Balance.class));

                }
                mTask = null;
            }

        }
    }

    /**
     * Async class for checking default saved card.
     */
    private class CheckSavedCards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Started from onCreate, so the shared dialog covers the startup check, and a chained
            // sign-in reuses it only after this task dismisses it.
            if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(SocialLogin.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // check for a saved card number
            if (AppUtil.sPxAPI == null) {
                // Creates the API here only if no instance exists yet when the background work
                // starts.
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
            }
            // The Boolean is unboxed in onPostExecute; a true result means a default card exists.
            return AppUtil.sPxAPI.hasSavedCard(SocialLogin.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Chains straight into sign-in with the saved card.
            if (result) {
                new SignInWithExistingCardTask().execute();
            }
        }
    }

    /**
     * Async class for SignIn with existing card.
     */
    private class SignInWithExistingCardTask extends AsyncTask<String, Void, Object> {

        private String mCardTemplateCode;
        private String mCardNum;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //make sure the API instance exists
            if (AppUtil.sPxAPI == null) {
                // Makes sure the API exists before getDefaultCardNumber is called below on the UI
                // thread.
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SocialLogin.this);
            }
            if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(SocialLogin.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            // The card number is read before the connectivity check, so it is set even when the
            // task is cancelled.
            mCardNum = AppUtil.sPxAPI.getDefaultCardNumber(SocialLogin.this);
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.notConnectedToast(SocialLogin.this);
                cancel(true);
            } else {
                // pick the card template code matching the selected server
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                // Chooses the template code by server, using the same index match as SignInTask.
                // This task's sign-in call does not use the value.
                String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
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
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                AccountInformation accInfo = null;
                if (!isCancelled()) {
                    // Signs in with the stored card number alone.
                    accInfo = AppUtil.sPxAPI.signInWithExistingCard(SocialLogin.this, mCardNum);
                }
                return accInfo;
            } catch (Exception e) {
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
            // Any failure shows the mapped error and leaves the user on this screen.
            if (result instanceof Exception) {
                Toast.makeText(SocialLogin.this,
                        AppUtil.mapError(SocialLogin.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                mTask = null;
            } else {
                AccountInformation accInfo = (AccountInformation) result;
                // An unregistered card just ends the task, and the login screen stays in place.
                if (!accInfo.isRegistered()) {
                    mTask = null;
                } else {
                    mTask = null;
                    // These fields identify the guest to SSOLoginTask by username and printed card
                    // number.
                    GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
                    gaFields.setUsername(accInfo.getUsername());
                    gaFields.setPrintedCardNumber(mCardNum);
                    Resources res = getResources();
                    // With SSO configured, a refresh token cached for this card in the local
                    // database is looked up. If none is found, SSOLoginTask is started to obtain
                    // one. Navigation below does not wait for that task.
                    if (res.getBoolean(R.bool.is_sso_configured)) {
                        // look for a cached SSO refresh token
                        PxDatabase pxDb = new PxDatabase(SocialLogin.this);
                        // Refresh tokens are keyed by printed card number.
                        String refreshToken = pxDb.getThirdPartyRefreshToken(mCardNum);
                        if (refreshToken == null) {
                            Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
                            if (!isCancelled()) {
                                mTask = new SSOLoginTask(gaFields).execute();
                            } else {
                                mTask = null;
                            }
                        }
                        // The boudin flag chooses Home over Balance as the landing screen, in both
                        // SSO and non-SSO cases.
                        if (getResources().getBoolean(R.bool.boudin)) {
                            startActivity(new Intent(SocialLogin.this, Home.class));
                        } else {
                            startActivity(new Intent(SocialLogin.this, Balance.class));
                        }
                    } else {
                        if (getResources().getBoolean(R.bool.boudin)) {
                            startActivity(new Intent(SocialLogin.this, Home.class));
                        } else {
                            startActivity(new Intent(SocialLogin.this, Balance.class));
                        }
                    }
                }
            }
        }
    }

    /**
     * Asynchronous task for getting the SSO credentials from user.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

        /**
         * The guest fields passed to signInSSO; their username and card number come from the
         * existing-card sign-in.
         */
        public GuestAuthenticationFields mFields;
        private String mCardTemplateCode;

        public SSOLoginTask(GuestAuthenticationFields fields) {
            mFields = fields;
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
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline handling matches SignInTask: a toast, then cancel, which routes to
            // onCancelled.
            if (!AppUtil.isConnected(SocialLogin.this)) {
                AppUtil.notConnectedToast(SocialLogin.this);
                cancel(true);
            } else {
                // show progress dialog
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(SocialLogin.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }

                // pick the card template code matching the selected server
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SocialLogin.this);
                String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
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
        protected Void doInBackground(Void... params) {
            try {
                // Requests SSO credentials with the client id and secret from resources and the
                // scope string "account_read user_read". Nothing is returned to the UI.
                AppUtil.sPxAPI.signInSSO(SocialLogin.this, mCardTemplateCode, mFields, getString(R.string.sso_client_id), getString(R.string.sso_client_secret), "account_read user_read");
            } catch (Exception e) {
                // Failures are only logged, so onPostExecute still runs and the user sees no
                // error.
                Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Ending the task only closes the dialog and clears mTask; the screen opened by
            // SignInWithExistingCardTask is already showing.
            mTask = null;
        }
    }
}
