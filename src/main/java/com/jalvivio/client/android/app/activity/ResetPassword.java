/*
 * Runs the password-reset screen, which sends the one identifying value the user entered
 * (username, printed card number or email) to the remote API on a background task. onCreate
 * restores the shared API object and builds the UI, and the submit button counts the filled fields
 * and starts at most one reset task at a time. The task's result, a reply or a caught exception,
 * is turned into a toast on the UI thread or, when the server asks for more information, into a
 * dialog. The dialog collects a hint answer and submits again with the same values. A layout
 * listener also adds or drops the bottom bar as the soft keyboard appears and hides.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.ResetPasswordReply;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity {
    /**
     * Cached sign-in state, recomputed from the shared API object before each use rather than
     * trusted from an earlier read.
     */
    boolean isSignedIn;
    /**
     * The in-flight reset task; non-null blocks further submits, and it is cleared in onCancelled
     * and in the result branches of onPostExecute.
     */
    private AsyncTask<?, ?, ?> mTask;
    /**
     * Values captured on the last submit; the hint dialog reuses them so the follow-up request
     * names the same account.
     */
    String username = null, printedCardNumber = null;
    String emailAddress = null, emailAddress1 = null;
    /**
     * Holds the question from a "more_info" reply so an invalid answer can reopen the dialog with
     * the same text.
     */
    CharSequence passwordHintQuestion = null;
    /**
     * Guards the tab bar setup so it runs once per keyboard-hidden phase; bottombarLayout resets
     * it when the keyboard shows.
     */
    private boolean chkvalue = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API object is restored before initialUISetup so the sign-in checks made while
        // building the layout see it.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }

        getWindow().setBackgroundDrawableResource(R.drawable.background);

        initialUISetup();
        Bundle extras = getIntent().getExtras();

        // Fields can be prefilled from the launching intent, for example a username passed from
        // the sign-in screen.
        if (extras != null) {
            if (extras.containsKey("username")) {
                EditText usernameText = (EditText) findViewById(R.id.username_title_reset_password_label_edittext);
                usernameText.setText(extras.getString("username"));
            }
            if (extras.containsKey("cardnumber")) {
                EditText cardNumberText = (EditText) findViewById(R.id.printed_card_number_title_label_edittext);
                cardNumberText.setText(extras.getString("cardnumber"));
            }
        }
    }
    /**
     * Runs only while not signed in: it inflates the bottom bar layout into the view with id
     * bottombar, removes the view returned by inflate from the reset_password layout, and clears
     * chkvalue so the tab bar can be added again later.
     */
    private void bottombarLayout() {
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        if (!isSignedIn) {
        	chkvalue = false;
        	LinearLayout parent = (LinearLayout) findViewById(R.id.reset_password); 
        	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
        	View child_Layout = inflater.inflate(R.layout.bottombar,  (ViewGroup) findViewById(R.id.bottombar), true);
        	parent.removeView(child_Layout);
    	}
    }
    public void initialUISetup() {
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_password);

        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        final LinearLayout view = (LinearLayout) findViewById(R.id.reset_password);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout shrunk by more than a third of the screen means the soft keyboard is showing
                int heightDiff = view.getRootView().getHeight() - view.getHeight();
                // Example: a root height of 1800 and a layout height of 1100 give a difference of
                // 700, above 600, so the keyboard is taken as shown.
                if (heightDiff > view.getRootView().getHeight() / 3) {
                	bottombarLayout();
                } else {
                	isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
                	if(!isSignedIn && !chkvalue){
                		chkvalue = true;
                		AppUtil.tab_UI(ResetPassword.this, "4", R.id.reset_password);
                	}
                }
            }
        });
        Button btn = (Button) findViewById(R.id.submit_reset_password_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) findViewById(R.id.username_title_reset_password_label_edittext);
                username = et.getText().toString().trim();

                et = (EditText) findViewById(R.id.printed_card_number_title_label_edittext);
                printedCardNumber = et.getText().toString().trim();

                // Reset on every press so an email from an earlier press is not sent when both
                // email fields are now blank; the first email field wins over the second.
                emailAddress = null;
                et = (EditText) findViewById(R.id.email_address_edittext);
                if (et.getText().toString().trim().length() > 0) {
                    emailAddress = et.getText().toString().trim();
                } else {
                    et = (EditText) findViewById(R.id.email_address1_edittext);
                    if (et.getText().toString().trim().length() > 0) {
                        emailAddress = et.getText().toString().trim();
                        emailAddress1 = et.getText().toString().trim();
                    }
                }

                // Only one field may be filled: more than one and none both show a toast, and
                // exactly one starts a task with the other values as empty strings, or null for
                // the email.
                int edittext_count = countFilledEditTexts();
                if (edittext_count > 1) {
                    Toast.makeText(ResetPassword.this, "Unable to submit your information. Please do not fill in more than one field on this page.", Toast.LENGTH_LONG).show();
                } else if (edittext_count == 1) {
                    // Ignores repeat taps while a request is running.
                    if (null == mTask) {
                        // The hint answer is null on a first request; only the hint dialog
                        // supplies one.
                        mTask = new ResetPasswordTask(printedCardNumber, username, emailAddress, null).execute();
                    }
                } else {
                    Toast.makeText(ResetPassword.this, "Unable to submit your information. Please fill in a maximum of one field on this page.", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button btn1 = (Button) findViewById(R.id.back_button);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen and opens the social login screen with the sign_in extra
                // set.
                finish();
                Intent intent = new Intent(ResetPassword.this, SocialLogin.class);
                intent.putExtra("sign_in", true);
                startActivity(intent);
            }
        });
        applyGenericImage();
    }
    /**
     * Looks up an optional drawable by name at runtime; if the resource is absent, getIdentifier
     * yields 0 and getDrawable throws, so the button keeps its layout background.
     */
    private void applyGenericImage() {
        Resources res = getResources();
        Boolean fileExist = true;
        Drawable img = null;
        Button btnreset=(Button)findViewById(R.id.submit_reset_password_button);
        try {
            img = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
        } catch (android.content.res.Resources.NotFoundException e) {
            fileExist = false;
        }
        if (fileExist) {
        	btnreset.setBackgroundDrawable(img);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the shared API object so onCreate can restore it after the activity is recreated.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait whenever a configuration change is delivered to this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public void onBackPressed() {
        // Opens social login without the sign_in extra, then the default back handling finishes
        // this activity.
        startActivity(new Intent(ResetPassword.this, SocialLogin.class));
        super.onBackPressed();
    }
    /**
     * Counts only direct children of the linear_reset_password group that are EditTexts with
     * non-blank text; fields nested deeper are not counted.
     */
    private int countFilledEditTexts() {
        ViewGroup group = (ViewGroup) findViewById(R.id.linear_reset_password);
        int edit_count = 0;
        for (int i = 0, j = group.getChildCount(); i < j; i++) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                EditText edit_text = ((EditText) view);
                if (edit_text.getText().toString().trim().length() > 0) {
                    edit_count++;
                }
            }
        }
        return edit_count;
    }
    /**
     * Carries one reset request; its result is an Object so that either the reply or a caught
     * exception can reach the UI thread.
     */
    private class ResetPasswordTask extends AsyncTask<Void, Void, Object> {
        private final String mPrintedCardNumber;
        private final String mUsername;
        private final String mPasswordHintAnswer;
        private final String mEmail;
        private ProgressDialog mProgressDialog;
        public ResetPasswordTask(String printedCardNumber, String username, String email, String passwordHintAnswer) {
            mPrintedCardNumber = printedCardNumber;
            mUsername = username;
            mPasswordHintAnswer = passwordHintAnswer;
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no connection the task is cancelled before work starts, so onCancelled
            // dismisses nothing and clears mTask to allow another submit.
            if (AppUtil.isConnected(ResetPassword.this)) {
                mProgressDialog = AppUtil.showProgressDialog(ResetPassword.this, R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.show();
            }
            else {
                AppUtil.notConnectedToast(ResetPassword.this);
                cancel(true);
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
            try {
                ResetPasswordReply reply = null;
                // Skips the network call if cancellation has already happened, leaving a null
                // result.
                if (!isCancelled()) {
                    reply = AppUtil.sPxAPI.resetPassword(ResetPassword.this, mPrintedCardNumber, mUsername, mEmail, mPasswordHintAnswer);
                }
                // A null reply from the API also ends up as a null result.
                result = reply;
            } catch (IOException e) {
                result = e;
                Log.e(toString(), e.getMessage());
            } catch (PxException e) {
                result = e;
                Log.e(toString(), e.getMessage());
            } catch (PxInvalidInputsException e) {
                result = e;
                Log.e(toString(), e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The progress dialog is dismissed first so every outcome below leaves no spinner on
            // screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (null == result) {
                Log.e("ResetPassword.ResetPasswordTask", "Null was passed into onPostExecute event");
            }
            else if (result instanceof IOException) {
                // Connection errors are shown with their own message text.
                CharSequence message = ((IOException) result).getMessage();
                Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
                mTask = null;
            }
            else if (result instanceof PxException) {
                // Server errors are matched first on two exact message strings, then on substrings
                // of the JSON response, so the order of the checks decides which toast wins.
                CharSequence message = ((PxException) result).getMessage();
                JSONObject resultJson = null;
                try {
                	// A response that is not valid JSON leaves resultJson null, and the next check
                	// shows the raw message instead.
                	resultJson = new JSONObject(((PxException)result).getResponse());
                } catch (JSONException e) {
                	e.printStackTrace();
                }
                if (message.toString().equals("reset_password.invalid_user: Could not load user")) {
                    Toast.makeText(ResetPassword.this, "Username not found", Toast.LENGTH_LONG).show();
                } else if (message.toString().equals("reset_password.invalid_card: Could not load card")) {
                    Toast.makeText(ResetPassword.this, "Card not found", Toast.LENGTH_LONG).show();
                } else if (resultJson == null) {
                    // Response was not JSON, so only the message can be shown
                    Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
                } else if (resultJson.toString().contains("reset_password.invalid_argument")) {
                    Toast.makeText(ResetPassword.this, "Unable to submit your information. Please fill in a maximum of one field on this page.", Toast.LENGTH_LONG).show();
                } else if (resultJson.toString().contains("reset_password.email_not_unique")) {
                    Toast.makeText(ResetPassword.this, "Unable to send username and password information. The email/phone number provided is associated with multiple accounts." + " Please contact customer service to resolve this issue", Toast.LENGTH_LONG).show();
                } else if (resultJson.toString().contains("reset_password.invalid_email_address")) {
                    // The count is taken again now, so the toast reflects what the fields hold
                    // when the reply arrives rather than at submit time.
                    int enter_count = countFilledEditTexts();
                    if (enter_count > 0) {
                        Toast.makeText(ResetPassword.this, "Invalid Email Address", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ResetPassword.this, "Unable to submit your information. Please fill in a maximum of one field on this page.", Toast.LENGTH_LONG).show();
                    }
                } else if (resultJson.toString().contains("reset_password.non_matching_email")) {
                    Toast.makeText(ResetPassword.this, "No user found with the specified email address", Toast.LENGTH_LONG).show();
                } else if (resultJson.toString().contains("more_info")) {
                    passwordHintQuestion = message;
                    openAlertDialog(passwordHintQuestion);
                } else if (resultJson.toString().contains("reset_password.invalid_answer")) {
                    openAlertDialog(passwordHintQuestion);
                    Toast.makeText(ResetPassword.this, "Invalid answer", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
                }
                mTask = null;
            }
            else if (result instanceof PxInvalidInputsException) {
                CharSequence message = ((PxInvalidInputsException) result).getMessage();
                Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
                mTask = null;
            }
            else {
                // On success the default text from resources is used, replaced with a sentence
                // naming the address when the reply carries an email.
                String message = getString(R.string.successful_password_reset);
                if (result instanceof ResetPasswordReply) {
                    final String email = ((ResetPasswordReply) result).getEmail();
                    if (email != null) {
                        message = "Your username and temporary password was sent to " + email;
                    }
                }
                Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
                mTask = null;
            }
        }

    }
    /**
     * Shows the hint question in a title-less dialog; submitting dismisses it and starts a new
     * task with the last submitted card number, username and email plus the trimmed answer.
     */
    private void openAlertDialog(CharSequence message) {
        final Dialog dialog = new Dialog(ResetPassword.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reset_password_hint_dialog);
        TextView txtView = (TextView) dialog.findViewById(R.id.dialog_password_hint_question);
        txtView.setText(message);
        dialog.show();

        Button btn = (Button) dialog.findViewById(R.id.dialog_submit_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EditText et = (EditText) dialog.findViewById(R.id.dialog_password_hint_answer);
                // This task is not stored in mTask, so the one-request guard of the submit button
                // does not cover it.
                new ResetPasswordTask(printedCardNumber, username, emailAddress, et.getText().toString().trim()).execute();
            }
        });
    }
}
