/*
 * Fetches a referral link from the API and sends it by SMS, email, a Facebook share or a tweet.
 * The SMS, Twitter and Facebook buttons run ReferralLinkTask, which stores the link in str_url and
 * then calls callReferral with the channel name. Email instead gathers recipients through two
 * bottom popups, keeping them in the emails list mirrored as the "emails" set in the "mypref"
 * preferences, and sends them with ReferralAccountTask. Twitter login keeps its client and request
 * token in static fields across a WebViewActivity round trip, and Facebook posting goes through
 * pendingAction.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Adds its layout into frameLayout inherited from DrawerActivity, so the drawer stays around the
 * referral screen.
 */
public class ReferFriend extends DrawerActivity implements OnClickListener {
	String result;
	/********* Twitter **********/
	private static SharedPreferences mSharedPreferences;
	private ProgressDialog pDialog;
	EditText mShareEditText;
	public static final int WEBVIEW_REQUEST_CODE = 100;
	/**
	 * Static, so the client and request token built during login are still present when a later
	 * instance handles the callback URI in onCreate or the WebViewActivity result.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	/**
	 * Set to the current activity in onCreate; the button handlers pass it to the AppUtil
	 * connectivity check and toast.
	 */
	private static Context ctx;

	/**
	 * The "mypref" file holding the pending recipient set under "emails" and a saved custom
	 * message under "Custom_msg".
	 */
	private static SharedPreferences sharedpreferences;
	public static final String mypreference = "mypref";

	/**
	 * Filled by initTwitterConfigs from string resources; onCreate treats an empty key or secret
	 * as Twitter not being configured.
	 */
	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	/**
	 * Holds a resource string used as the name of the verifier query parameter and of the result
	 * extra, not a verifier value itself.
	 */
	private String oAuthVerifier = null;
	AccessToken accessToken;
	// Shared Preferences
	private static SharedPreferences pref;
	// Twitter preference keys
	private static final String PREF_NAME = "sample_twitter_pref";
	/**
	 * Keys written together in one commit by saveTwitterInfo; PREF_KEY_TWITTER_LOGIN decides
	 * whether loginToTwitter starts OAuth or goes straight to the tweet dialog.
	 */
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";

	/************ social ************/
	Button btn_chat, btn_email, btn_twitlogin;
	/**
	 * Snapshot of the stored recipient set made by getEmails; ReferralAccountTask sends this list,
	 * so it stays filled after the preference key and emails are cleared.
	 */
	ArrayList<String> listemails;
	Dialog auth_dialog;
	WebView web;
	Button btnFbLogin;
	Button btnShowAccessTokens;
	Button btnPostToWall;
	Button btnFbGetProfile;
	String FILENAME = "AndroidSSO_data";
	List<String> lists;
	String emailAddress = "";
	ArrayList<String> contactlist = new ArrayList<String>();
	int i = 0;
	/**
	 * Recipients in insertion order with duplicates kept; every add rewrites the "emails"
	 * preference as a HashSet of this list, so the stored set drops repeats.
	 */
	public List<String> emails = new ArrayList<String>();
	Boolean keyboard = true;
	Button post_tweet;
	AlertDialog.Builder tDialog;
	/************ FB **************/
	String str;
	/**
	 * Facebook action waiting to run; handlePendingAction resets it to NONE before dispatching,
	 * and onSaveInstanceState stores its name under PENDING_ACTION_BUNDLE_KEY.
	 */
	private PendingAction pendingAction = PendingAction.NONE;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebooksanthosh:PendingAction";
	/**
	 * Set in onCreate only inside the branch where the Twitter key and secret are configured;
	 * otherwise it keeps its default false, and performPublish then needs a Facebook token to
	 * proceed.
	 */
	private boolean canPresentShareDialog;

	/**
	 * Both flags steer onStop: false means the contact picker was opened from the short
	 * (contactlist_back) or long (get_contactlist_back) popup and that popup must be shown again;
	 * ReferralLinkTask and a returned contact reset them to true.
	 */
	Boolean contactlist_back = true;
	Boolean get_contactlist_back = true;

	/**
	 * Only POST_STATUS_UPDATE leads to work in handlePendingAction; NONE and POST_PHOTO do nothing
	 * there.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	/************** Recipient list ************/
	private ArrayList<ListItem> nListItems;
	private ArrayAdapter<String> itemAdapter;
	ListView list;
	private ListView mList;
	private ListAdapter adapter;

	private View loginLayout;
	private View shareLayout;

	private TextView userName;
	Dialog listDialog;
	private PopupWindow mpopup, mpopup_getemail;
	private View popUpView, popUpView_getemail;
	private AlertDialog tweetAlert;
	EditText edit_add_emails, editText_add_emails;
	/**
	 * Request code for the email contact picker, started from both the short and the long popup.
	 */
	private static final int REQUEST_CODE_PICK_CONTACTS = 1;
	/**
	 * Message sent with the email referral; starts as the custom_refer_message_mail resource and
	 * is replaced when the user saves a customized message.
	 */
	String send_referral_cust_msg;
	public static final String str_custom_msg = "";
	/**
	 * Referral link read from the "url" field of the referral response; the SMS body, tweet text
	 * and Facebook content all use it, so they run only after ReferralLinkTask has set it.
	 */
	String str_url;
	private static final String TAG_URL = "url";

	/**
	 * Initialises Facebook and Twitter settings before any view work, then builds the two email
	 * popups and wires every channel button; the Twitter branch at the end also completes a login
	 * when the activity is opened through the callback URI.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		// The SDK must be initialised before CallbackManager and ShareDialog are created just
		// below.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Must run before the consumerKey check near the end of onCreate, which would otherwise
		// always see null and report Twitter as not configured.
		initTwitterConfigs();
		// Restores the Facebook action saved by onSaveInstanceState; name() there and valueOf here
		// round-trip the enum constant.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);

		}

		shareDialog = new ShareDialog(this);

		// Share results from the dialog or from ShareApi reach shareCallback through
		// callbackManager, which onActivityResult feeds for every request code.
		shareDialog.registerCallback(callbackManager, shareCallback);
		/**************** Allow network calls on the main thread ****************/
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflater.inflate(R.layout.referral_main, null, false);
		// Index 0 places the referral layout first inside the drawer's frame.
		frameLayout.addView(contentView, 0);
		ctx = this;
		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		mShareEditText = (EditText) findViewById(R.id.share_text);
		userName = (TextView) findViewById(R.id.user_name);
		// Two stores: sharedpreferences is the named "mypref" file for recipients and message,
		// while pref is this activity's own getPreferences file.
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Copies the static CONSUMER_KEY and CONSUMER_SECRET into pref; the Twitter calls in this
		// class build their configuration from consumerKey and consumerSecret, read from
		// resources.
		edit.putString("CONSUMER_KEY", CONSUMER_KEY);
		edit.putString("CONSUMER_SECRET", CONSUMER_SECRET);
		edit.commit();

		btnFbLogin = (Button) findViewById(R.id.btn_fblogin);
		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_email = (Button) findViewById(R.id.btn_email);
		btn_twitlogin = (Button) findViewById(R.id.btn_twitlogin);
		send_referral_cust_msg = getResources().getString(R.string.custom_refer_message_mail);
		popUpView = getLayoutInflater().inflate(R.layout.mail_context_menu_short, null);
		// Short popup, used while no recipients are stored; the long popup below adds view list,
		// send, customize and clear. Both are focusable, full width and as tall as their content.
		mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popUpView_getemail = getLayoutInflater().inflate(R.layout.mail_context_menu_long, null);
		mpopup_getemail = new PopupWindow(popUpView_getemail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		listDialog = new Dialog(this);

		mpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mpopup.dismiss();
			}

		});
		mpopup_getemail.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

				mpopup.dismiss();
			}

		});
		// SMS, Twitter and Facebook buttons share this shape: check connectivity, then fetch the
		// link with a ReferralLinkTask tagged with the channel name that callReferral later
		// switches on.
		btn_chat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				}
				else {
					ReferralLinkTask referralLinkTask = new ReferralLinkTask("sms");
					referralLinkTask.execute();
				}
			}
		});

		// Picks the popup from stored state: the long menu when recipients are saved under
		// "emails", else the short one. The button listeners below are attached on each click,
		// each replacing the one set on the previous click.
		btn_email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				}
				else {
					if (sharedpreferences.contains("emails")) {
						mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
					}
					else
						mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);

					// Getting button from popup
					Button pick_contact = (Button) popUpView.findViewById(R.id.contacts1);
					// Perform action on click
					pick_contact.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup.dismiss();
							try {
								// Email.CONTENT_URI limits the picker to email rows, so the result
								// URI names the chosen email row that onActivityResult reads. The
								// flags are set after the picker starts, before onStop runs for
								// it.
								Intent i = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
								startActivityForResult(i, REQUEST_CODE_PICK_CONTACTS);
								contactlist_back = false;
								get_contactlist_back = true;
							}
							catch (Exception e) {

								// Reached when no activity handles the pick intent; the popup
								// flags then stay unchanged.
								Toast.makeText(ReferFriend.this, getResources().getString(R.string.no_contact_email), Toast.LENGTH_LONG).show();
							}
						}
					});

					// Long-popup entry for typing an address; after a valid Add, saveMails brings
					// the long popup back with the new recipient included.
					Button add_more_recipients_directly = (Button) popUpView_getemail.findViewById(R.id.add_more_recipients_directly);

					add_more_recipients_directly.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup_getemail.dismiss();

							showInputDialog_addmore();
						}

						// Non-cancellable input dialog from the mail_add_recipients layout; only
						// Add with a valid address or Cancel closes it, and Cancel returns to the
						// long popup.
						private void showInputDialog_addmore() {

							LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
							View promptView = layoutInflater.inflate(R.layout.mail_add_recipients, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ReferFriend.this,
									android.R.style.Theme_DeviceDefault));
							alertDialogBuilder.setView(promptView);
							alertDialogBuilder.setCancelable(false);
							final AlertDialog alert = alertDialogBuilder.create();
							alert.show();

							editText_add_emails = (EditText) promptView.findViewById(R.id.add_emails);

							Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);
							// Add starts disabled, and the watcher enables it only while the
							// trimmed text is non-empty, so "   " keeps it off; the address format
							// is checked separately on click.
							btnAdd.setEnabled(false);
							editText_add_emails.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (s.toString().trim().length() > 0)
										btnAdd.setEnabled(true);

									else
										btnAdd.setEnabled(false);

								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {

								}
							});
							btnAdd.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									String email = editText_add_emails.getText().toString().trim();
									// Invalid input leaves the dialog open with a toast, so the
									// user can correct the address.
									if (isValidEmail(email)) {
										saveMails(editText_add_emails.getText().toString().trim());
										InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(editText_add_emails.getWindowToken(), 0);
										alert.cancel();
									}
									else {

										Toast.makeText(v.getContext(), getResources().getString(R.string.email_validation_text), Toast.LENGTH_SHORT)
												.show();
									}
								}

								// Appends to emails and rewrites the whole stored set; a non-empty
								// set was just committed, so contains("emails") is true and the
								// long popup is shown.
								private void saveMails(String editTextValue) {
									emails.add(editTextValue);

									Editor editor = sharedpreferences.edit();
									Set<String> set = new HashSet<String>();
									set.addAll(emails);
									editor.putStringSet("emails", set);
									editor.commit();

									if (sharedpreferences.contains("emails")) {
										mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
									}
									else
										mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);

									sharedpreferences.getStringSet("emails", null);
								}
							});
							// Cancel hides the keyboard and returns to the long popup, which this
							// dialog was opened from.
							Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
							btnCancel.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editText_add_emails.getWindowToken(), 0);
									alert.cancel();
									mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);

								}
							});
						}

					});

					// Getting button from popup
					Button type_address = (Button) popUpView.findViewById(R.id.contacts2);

					// Perform action on click
					type_address.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup.dismiss();

							showInputDialog_addmore();
						}

						// Entry dialog for the short popup using the mail_add_more_recipient
						// layout; a valid Add switches to the long popup through saveMails because
						// a recipient now exists.
						private void showInputDialog_addmore() {

							LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
							View promptView = layoutInflater.inflate(R.layout.mail_add_more_recipient, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ReferFriend.this,
									android.R.style.Theme_DeviceDefault));
							alertDialogBuilder.setView(promptView);
							alertDialogBuilder.setCancelable(false);
							final AlertDialog alert = alertDialogBuilder.create();
							alert.show();

							edit_add_emails = (EditText) promptView.findViewById(R.id.add_emails);

							Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);
							btnAdd.setEnabled(false);
							edit_add_emails.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if (s.toString().trim().length() > 0)
										btnAdd.setEnabled(true);

									else
										btnAdd.setEnabled(false);

								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {

								}
							});
							btnAdd.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {
									String email = edit_add_emails.getText().toString().trim();
									if (isValidEmail(email)) {
										saveMails(edit_add_emails.getText().toString().trim());
										InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(edit_add_emails.getWindowToken(), 0);
										alert.cancel();
									}
									else {

										Toast.makeText(v.getContext(), getResources().getString(R.string.email_validation_text), Toast.LENGTH_SHORT)
												.show();
									}
								}

								// Writes into the same emails list and "emails" key as the
								// long-popup dialog, so addresses typed through either dialog end
								// up in one list.
								private void saveMails(String editTextValue) {
									emails.add(editTextValue);

									Editor editor = sharedpreferences.edit();
									Set<String> set = new HashSet<String>();
									set.addAll(emails);
									editor.putStringSet("emails", set);
									editor.commit();

									if (sharedpreferences.contains("emails")) {
										mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
									}
									else
										mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);

									sharedpreferences.getStringSet("emails", null);
								}
							});
							Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
							btnCancel.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(edit_add_emails.getWindowToken(), 0);
									alert.cancel();
									// Returns to the short popup because no address was added from
									// it.
									mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);

								}
							});
						}

					});

					// Getting button from popup
					Button view_recipent_list = (Button) popUpView_getemail.findViewById(R.id.view_recipent_list);

					// Perform action on click
					view_recipent_list.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup_getemail.dismiss();
							showInputDialog_List();
						}

						// Lists the stored set, not the emails field, so the order follows the set
						// from getStringSet, which has no defined order; Close returns to the long
						// popup.
						private void showInputDialog_List() {
							LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
							View promptView = layoutInflater.inflate(R.layout.mail_list_dialog, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ReferFriend.this,
									android.R.style.Theme_DeviceDefault));
							alertDialogBuilder.setView(promptView);
							alertDialogBuilder.setCancelable(false);
							final AlertDialog alert = alertDialogBuilder.create();
							alert.show();

							mList = (ListView) promptView.findViewById(R.id.listview);
							nListItems = new ArrayList<ListItem>();
							Set<String> getset = sharedpreferences.getStringSet("emails", null);
							for (String email : getset) {
								nListItems.add(new ListItem(email));
							}

							adapter = new ListAdapter(getApplicationContext(), nListItems);

							mList.setAdapter(adapter);

							Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
							btnCancel.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alert.cancel();
									mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
								}
							});
						}
					});

					// Getting button from popup
					Button cancel_getmail = (Button) popUpView_getemail.findViewById(R.id.cancel_getmail);

					// Perform action on click
					cancel_getmail.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup_getemail.dismiss();
						}
					});

					// Getting button from popup
					Button send_referral_emails = (Button) popUpView_getemail.findViewById(R.id.send_referral_emails);

					// Perform action on click
					send_referral_emails.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The popup closes first; referralEmail then snapshots and clears the
							// recipients before the request runs.
							mpopup_getemail.dismiss();

							if (!AppUtil.isConnected(ctx)) {
								AppUtil.notConnectedToast(ctx);
							}
							else {
								referralEmail();
							}
						}
					});

					// Getting button from popup
					Button select_more_contacts = (Button) popUpView_getemail.findViewById(R.id.select_more_contacts);

					// Perform action on click
					select_more_contacts.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// get_contactlist_back false makes onStop show the long popup again
							// while the picker is up; the picked address is appended to the
							// existing list in onActivityResult.
							mpopup_getemail.dismiss();
							Intent i = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
							startActivityForResult(i, REQUEST_CODE_PICK_CONTACTS);
							get_contactlist_back = false;
						}
					});

					// Getting button from popup
					Button customizemessage = (Button) popUpView_getemail.findViewById(R.id.customizemessage);

					// Perform action on click
					customizemessage.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup_getemail.dismiss();
							showInputDialog_customize();
						}

						// Prefills the saved "Custom_msg" when present; both buttons return to the
						// long popup.
						private void showInputDialog_customize() {

							LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
							View promptView = layoutInflater.inflate(R.layout.mail_cutomize_message, null);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ReferFriend.this,
									android.R.style.Theme_DeviceDefault));
							alertDialogBuilder.setView(promptView);
							alertDialogBuilder.setCancelable(false);
							final EditText edit_edit_custommsg = (EditText) promptView.findViewById(R.id.edit_custommsg);
							if (sharedpreferences.contains("Custom_msg")) {
								edit_edit_custommsg.setText(sharedpreferences.getString("Custom_msg", null));
							}
							final AlertDialog alert = alertDialogBuilder.create();
							alert.show();

							final Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);
							btnAdd.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									String edit_customvalue = edit_edit_custommsg.getText().toString();

									send_referral_cust_msg = edit_edit_custommsg.getText().toString();
									SharedPreferences.Editor editor = sharedpreferences.edit();
									// Save updates both the field ReferralAccountTask sends and
									// the preference, even when the text is empty, in which case
									// an empty message is sent.
									editor.putString("Custom_msg", edit_customvalue);
									editor.commit();

									alert.cancel();
									mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
								}
							});

							Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
							btnCancel.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alert.cancel();
									mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
								}
							});
						}
					});

					// Getting button from popup
					Button clear_email_recipients = (Button) popUpView_getemail.findViewById(R.id.clear_email_recipients);

					// Perform action on click
					clear_email_recipients.setOnClickListener(new OnClickListener() {

						// Switches to the short popup and forgets recipients in both the
						// preference and the emails list, so the next add starts from an empty
						// list.
						@Override
						public void onClick(View v) {
							mpopup_getemail.dismiss();
							mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
							if (sharedpreferences.contains("emails")) {
								Editor editor = sharedpreferences.edit();
								editor.remove("emails");
								editor.commit();
								emails.clear();
							}
						}
					});

					// Getting button from popup
					Button btncancel = (Button) popUpView.findViewById(R.id.btncancel);

					// Perform action on click
					btncancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mpopup.dismiss();
						}
					});
				}
			}
		});

		// Twitter login
		btn_twitlogin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				}
				else {
					ReferralLinkTask referralLinkTask = new ReferralLinkTask("twitter");
					referralLinkTask.execute();
				}
			}
		});

		// Facebook login
		btnFbLogin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				}
				else {
					ReferralLinkTask referralLinkTask = new ReferralLinkTask("fb");
					referralLinkTask.execute();
				}
			}
		});
		// Both buttons go to this activity's onClick, whose body is empty.
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		// Everything below depends on the Twitter key and secret from resources; when either is
		// empty, mSharedPreferences and canPresentShareDialog stay unset and saved recipients are
		// kept.
		if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
			Toast.makeText(this, "Twitter key and secret not configured", Toast.LENGTH_SHORT).show();
		}
		else {
			mSharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Both branches hide the login and share layouts; only a completed callback login in
			// the else branch shows shareLayout.
			if (mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false)) {
				loginLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				mSharedPreferences.getString(PREF_USER_NAME, "");
				userName.setVisibility(View.GONE);

			}
			else {
				loginLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				Uri uri = getIntent().getData();
				// Opened through the Twitter callback URI: the verifier comes from the query
				// parameter named by oAuthVerifier and is exchanged with the static requestToken.
				// If twitter or requestToken is null in this process, the resulting exception is
				// caught here as well, and the layouts stay hidden.
				if (uri != null && uri.toString().startsWith(callbackUrl)) {
					String verifier = uri.getQueryParameter(oAuthVerifier);
					try {

						AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

						long userID = accessToken.getUserId();
						twitter.showUser(userID).getName();
						saveTwitterInfo(accessToken);
						loginLayout.setVisibility(View.GONE);
						shareLayout.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {
					}
				}

			}
			canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
			// Drops recipients left from an earlier visit, so each configured opening of the
			// screen starts with an empty list and the short popup.
			if (emails != null) if (sharedpreferences.contains("emails")) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.remove("emails");
				editor.commit();
				emails.clear();
			}
		}
	}

	/**
	 * Requires the "emails" key: without it getStringSet returns the null default and the
	 * ArrayList copy constructor throws.
	 */
	private void getEmails() {
		Set<String> getemails = sharedpreferences.getStringSet("emails", null);
		listemails = new ArrayList<String>(getemails);
	}

	/*********************************** Chat *********************************************/
	private void referralSMS() {

		try {

			// If no activity accepts this intent, startActivity throws and the catch below shows
			// the messanger_no_default_apps toast; sms_body holds the chat message with the link
			// on the next line.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);

			smsIntent.setType("vnd.android-dir/mms-sms");

			smsIntent.putExtra("sms_body", getResources().getString(R.string.custom_refer_message_chat) + "\n" + str_url);
			startActivity(smsIntent);

		}
		catch (Exception activityException) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.messanger_no_default_apps), Toast.LENGTH_LONG).show();
		}
	}

	/*********************************** Email *********************************************/
	private void referralEmail() {
		// The order matters: getEmails copies the set into listemails before the key and list are
		// cleared, so the task still sends those addresses. Recipients are cleared before the
		// request, even when it later fails.
		getEmails();

		if (sharedpreferences.contains("emails")) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.remove("emails");
			editor.commit();
			emails.clear();
		}

		ReferralAccountTask referralAccountTask = new ReferralAccountTask();

		referralAccountTask.execute();

	}

	/*********************************** FaceBook *********************************************/

	private void referralFB() {
		onClickPostStatusUpdate();
	}

	/*********************************** Twitter *********************************************/
	private void referralTwitter() {
		new PostTweeter().execute();
	}

	// Runs the referral channel the user picked once the referral link is loaded.
	private void callReferral(String value) {
		// The value is one of the literals passed to ReferralLinkTask by the three buttons; any
		// other value does nothing.
		if (value == "sms") {
			referralSMS();
		}
		else if (value == "fb") {
			referralFB();
		}
		else if (value == "twitter") {
			referralTwitter();
		}
	}

	private void onClickPostStatusUpdate() {
		// allowNoToken is canPresentShareDialog, so without a Facebook token the post goes ahead
		// only when the share dialog was found usable in onCreate.
		performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
	}

	private final String PUBLISH = "publish_actions";

	/**
	 * onSuccess shows share_post whenever a post id is returned, whether the package lookup
	 * succeeds or throws; a null post id shows nothing. onError shows the exception message.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onCancel() {
			Log.d("HelloFacebook", "Canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
			String title = error.getMessage();

			Toast.makeText(ReferFriend.this, title, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(Sharer.Result result) {

			if (result.getPostId() != null) {
				try {
					getPackageManager().getApplicationInfo("com.facebook.katana", 0);
					String title1 = getResources().getString(R.string.share_post);
					Toast.makeText(ReferFriend.this, title1, Toast.LENGTH_SHORT).show();

				}
				catch (PackageManager.NameNotFoundException ne) {
					if (result.getPostId() != null) {
						String title = getResources().getString(R.string.share_post);
						Toast.makeText(ReferFriend.this, title, Toast.LENGTH_SHORT).show();
					}
				}
			}

		}
	};

	/**
	 * True only when a current Facebook token exists and its granted permissions include
	 * "publish_actions".
	 */
	private boolean hasPublishPermission() {
		com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains(PUBLISH);
	}

	/**
	 * Resetting to NONE before the switch lets postStatusUpdate store POST_STATUS_UPDATE again as
	 * a fresh pending action without it being overwritten here.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;
		switch (previouslyPendingAction) {

		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		case NONE:
			break;
		case POST_PHOTO:
			break;
		default:
			break;
		}

	}

	/**
	 * Both content objects use the app name as title, str_url as description and str_url with
	 * spaces turned into hyphens as the link, so a link "a b" becomes "a-b".
	 */
	private void postStatusUpdate() {

		Profile profile = Profile.getCurrentProfile();

		ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(getResources().getString(R.string.app_name))
				.setContentDescription(str_url).setContentUrl(Uri.parse(str_url.replaceAll(" ", "-"))).build();

		// The API post shares the referral link as the dialog below does. Without a profile and
		// publish permission, the post is only remembered as pending.
		if (!canPresentShareDialog) {
			if (profile != null && hasPublishPermission()) {
				ShareApi.share(linkContent, shareCallback);
			}
			else {
				pendingAction = PendingAction.POST_STATUS_UPDATE;
			}
		}

		// Checked afresh rather than through canPresentShareDialog, and independently of the block
		// above.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			String url = str_url.replaceAll(" ", "-");
			String name = getResources().getString(R.string.app_name);

			ShareLinkContent ad_shareContent = new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(str_url).setContentUrl(Uri.parse(url))
					.build();

			shareDialog.show(ad_shareContent);
		}
	}

	/**
	 * With a current token, or with allowNoToken, the action runs now; with neither, pendingAction
	 * is left as it was and nothing is posted.
	 */
	private void performPublish(PendingAction action, boolean allowNoToken) {
		com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			pendingAction = action;
			handlePendingAction();
		}
		else if (allowNoToken) {
			pendingAction = action;
			handlePendingAction();
		}

	}

	@Override
	public void onClick(View v) {

	}

	/************************************** Twitter ********************************/

	class updateTwitterStatus extends AsyncTask<String, String, Void> {
		/**
		 * *
		 * Before starting background thread Show Progress Dialog
		 * *
		 */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is a field so onPostExecute can dismiss the same dialog after the post.
			pDialog = new ProgressDialog(ReferFriend.this);

			String title = getResources().getString(R.string.posting_message);
			pDialog.setMessage(title);

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		/**
		 * Posts the status with the stored access token.
		 */

		@Override
		protected Void doInBackground(String... args) {
			// args[0] is the tweet text from callTweet. A new Twitter client is built from the
			// token and secret saved by saveTwitterInfo, so posting does not depend on the static
			// twitter field.
			String status = args[0];
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);
				String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
				StatusUpdate statusUpdate = new StatusUpdate(status);
				twitter4j.Status response = twitter.updateStatus(statusUpdate);
				Log.d("Status", response.getText());
			}
			catch (TwitterException e) {

				// The failure is logged and doInBackground returns null in both cases.
				Log.d("Failed to post!", e.getMessage());
			}
			return null;
		}

		/**
		 * * After completing background task Dismiss the progress dialog
		 * *
		 */

		protected void onPostExecute(Void result) {
			// dismiss the dialog after updating status
			pDialog.dismiss();
			// Closes the compose dialog that callTweet created; tweetAlert is a field so this task
			// can reach it.
			tweetAlert.cancel();
			String title = getResources().getString(R.string.tweeted_post);
			Toast.makeText(ReferFriend.this, title, Toast.LENGTH_SHORT).show();

			// Clears the share_text field of the main layout, not tweet_text inside the dialog.
			mShareEditText.setText("");

		}

	}

	/**
	 * Function to share on twitter
	 */

	private void callTweet() {
		// Builds a non-cancellable compose dialog prefilled with the tweet message, a comma, a
		// line break and the link; the user may edit the text before posting.
		LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
		View promptView = layoutInflater.inflate(R.layout.tweet_dialog, null);
		tDialog = new AlertDialog.Builder(new ContextThemeWrapper(ReferFriend.this, android.R.style.Theme_DeviceDefault));
		tDialog.setView(promptView);
		tDialog.setCancelable(false);
		tweetAlert = tDialog.create();
		tweet_text = (EditText) promptView.findViewById(R.id.share_text);
		if (!tweet_text.isFocused()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tweet_text.getWindowToken(), 0);
		}
		tweet_text.setText(getResources().getString(R.string.custom_refer_message_tweet) + ", \n" + str_url);
		post_tweet = (Button) promptView.findViewById(R.id.post_tweet);
		post_tweet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String status = tweet_text.getText().toString();
				// Text that is blank after trimming posts nothing and leaves the dialog open.
				if (status.trim().length() > 0) {
					new updateTwitterStatus().execute(status);
				}
			}
		});

		tweetAlert.show();
		Button cancel_btn = (Button) promptView.findViewById(R.id.tweet_diolog_button1);
		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tweetAlert.cancel();
			}
		});

	}

	/**
	 * Save Twitter info *
	 */
	private void saveTwitterInfo(AccessToken accessToken) {
		// Needs the static twitter from loginToTwitter to look up the display name; all four
		// values are committed together, so if showUser throws, nothing is saved and the login
		// flag stays false.
		long userID = accessToken.getUserId();
		User user;
		try {

			user = twitter.showUser(userID);
			String username_set = user.getName();
			Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username_set);
			e.commit();
		}
		catch (TwitterException e1) {

			e1.printStackTrace();
		}
	}

	/***
	 * * Reading twitter essential configuration parameters from string resources
	 */

	private void initTwitterConfigs() {
		// Runs at each onCreate; the values come from string resources, not from the static
		// constants further down.
		consumerKey = getString(R.string.twitter_consumer_key);
		consumerSecret = getString(R.string.twitter_consumer_secret);
		callbackUrl = getString(R.string.twitter_callback);
		oAuthVerifier = getString(R.string.twitter_oauth_verifier);
	}

	private static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private ProgressDialog progress;
	private String oauth_url, oauth_verifier;
	String stockArr[];
	String tweetText;
	String pnumber;
	String username;
	EditText tweet_text;
	Bitmap bitmap;
	boolean user;

	/**
	 * Function to login twitter
	 * */

	private void loginToTwitter() {
		// Check if already logged in
		boolean isLoggedIn = mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);

		// Not logged in: builds the static twitter from the consumer pair and starts
		// PostTask_loggedIn, which opens the sign-in page; onActivityResult then finishes the
		// login. The progress dialog here is shown and dismissed straight away.
		if (!isLoggedIn) {
			progress = new ProgressDialog(ReferFriend.this);
			progress.setMessage("Loading.......");
			progress.show();

			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();

			progress.dismiss();
			new PostTask_loggedIn().execute("");
		}
		else {
			// user already logged into twitter
			loginLayout.setVisibility(View.GONE);
			shareLayout.setVisibility(View.GONE);
			callTweet();
		}

	}

	/** Handles the Twitter login result and picked contacts. */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// WEBVIEW_REQUEST_CODE is the code PostTask_loggedIn uses to start WebViewActivity.
		// Backing out of the sign-in page returns no verifier, and nothing is done.
		if (requestCode == WEBVIEW_REQUEST_CODE && resultCode == RESULT_OK) {

			// The verifier comes from the extra named by oAuthVerifier and is exchanged with the
			// static requestToken from PostTask_loggedIn; on success the compose dialog opens at
			// once.
			String verifier = intent.getExtras().getString(oAuthVerifier);
			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

				saveTwitterInfo(accessToken);
				callTweet();

			}
			catch (TwitterException e) {
				e.printStackTrace();
			}

		}
		else if (requestCode == REQUEST_CODE_PICK_CONTACTS && resultCode == RESULT_OK) {
			// A contact came back: contactlist_back true stops onStop from reopening the short
			// popup, and that popup is closed.
			contactlist_back = true;

			mpopup.dismiss();

			Uri contactData = intent.getData();
			// c only tests for a first row; cur1 starts before its first row, so moveToNext visits
			// every row, appending each DATA1 address and rewriting the stored set each time. A
			// single picked email row adds one entry.
			Cursor c = getContentResolver().query(contactData, null, null, null, null);
			if (c.moveToFirst()) {
				Uri result = intent.getData();

				Cursor cur1 = getContentResolver().query(result, null, null, null, null);

				while (cur1.moveToNext()) {

					emailAddress = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
					emails.add(emailAddress);

					SharedPreferences.Editor editor = sharedpreferences.edit();
					Set<String> set = new HashSet<String>();
					set.addAll(emails);
					editor.putStringSet("emails", set);
					editor.commit();
					if (sharedpreferences.contains("emails")) {
						mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);
						mpopup.dismiss();
					}
					else
						mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
					sharedpreferences.getStringSet("emails", null);
				}
				cur1.close();

			}
			c.close();

		}

		// Runs for every request code, so the Facebook callbackManager receives share dialog
		// results.
		super.onActivityResult(requestCode, resultCode, intent);
		callbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Runs when another activity, such as the contact picker, covers this one; showing the
		// popup now means it is already open when the user returns.
		if (!contactlist_back) {
			mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
			mpopup_getemail.dismiss();

		}
		if (!get_contactlist_back) {
			mpopup_getemail.showAtLocation(popUpView_getemail, Gravity.BOTTOM, 0, 0);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	@Override
	public void onBackPressed() {
		currentPosition = -1;
		super.onBackPressed();
		finish();

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	/**
	 * Fetches the request token off the main thread with callbackUrl, keeps it in the static
	 * requestToken for the result handlers, then opens WebViewActivity on the authentication URL.
	 * On a TwitterException the trace is printed and no page opens.
	 */
	private class PostTask_loggedIn extends AsyncTask<String, Integer, String> {
		@Override

		protected String doInBackground(String... params) {
			try {
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
				Intent intent = new Intent(ReferFriend.this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL());
				startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
			}
			catch (TwitterException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ReferFriend.this);
			progress.setMessage("please wait....");
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.show();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

		}
	}

	// Starts the Twitter login or tweet flow

	private class PostTweeter extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progress is a shared field that loginToTwitter and PostTask_loggedIn assign too, so
			// the show below and the dismiss in onPostExecute act on whichever dialog was assigned
			// last. loginToTwitter runs here on the main thread; doInBackground does nothing.
			progress = new ProgressDialog(ReferFriend.this);
			progress.setMessage("Loading please wait ...");
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setIndeterminate(true);
			loginToTwitter();
			progress.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progress.dismiss();
		}
	}

	private boolean isValidEmail(String email) {

		// Requires a local part of letters, digits, "_", "-" or "+" with optional dotted parts, an
		// "@", a host label, optional dotted labels and a last label of two or more letters; an
		// address with no dot after the "@" or ending in a one-letter label fails.
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);

		Matcher matcher = pattern.matcher(email);
		return matcher.matches();

	}

	/**
	 * Carries the channel name from the button that started it to callReferral.
	 */
	private class ReferralLinkTask extends AsyncTask<Void, Void, Object> {

		private ProgressDialog mProgressDialog;
		String referralValue;
		JSONObject res = null;

		Boolean url_Referral = false;

		public ReferralLinkTask(String strValue) {
			this.referralValue = strValue;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Resets both popup flags so onStop no longer reopens email popups once another
			// channel is used.
			contactlist_back = true;

			get_contactlist_back = true;

			mProgressDialog = new ProgressDialog(ReferFriend.this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading_referral_label));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// callReferral runs only for a non-null, non-exception result. PxException and
			// PxInvalidInputsException are returned as the result and shown as a toast.
			if (result != null) {
				if (result instanceof PxException) {
					Toast.makeText(ReferFriend.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				}
				else if (result instanceof PxInvalidInputsException) {
					Toast.makeText(ReferFriend.this, ((PxInvalidInputsException) result).getMessage(), Toast.LENGTH_LONG).show();
				}
				else {

					callReferral(referralValue);

				}

			}

		}

		protected Object doInBackground(Void... arg0) {

			try {
				// If the response has no "url" string, str_url keeps its previous value, null
				// before any success, and res is still returned, so callReferral runs with that
				// value.
				res = AppUtil.sPxAPI.referral(ReferFriend.this);
				try {
					str_url = res.getString(TAG_URL);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				return res;

			}
			catch (PxException e) {
				e.printStackTrace();
				return e;
			}
			catch (PxInvalidInputsException e) {
				e.printStackTrace();
				return e;
			}

		}
	}

	/**
	 * Sends the listemails snapshot with the user's username, send_referral_cust_msg and a card
	 * template code chosen from the server setting.
	 */
	private class ReferralAccountTask extends AsyncTask<Void, Void, Object> {

		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;
		JSONObject response = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ReferFriend.this);
			String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
			String[] cardCode = getResources().getStringArray(R.array.card_template_code);
			String[] serverUrls = getResources().getStringArray(R.array.server_url);

			// Matches the selected server URL ("server_key", defaulting to
			// server_selection_default) against the first three server_url entries and takes the
			// card code at the same index; equal to serverUrls[1] gives cardCode[1]. With no match
			// the code stays null.
			if (server_selection_url.equals(serverUrls[0])) {
				mCardTemplateCode = cardCode[0];
			}
			else if (server_selection_url.equals(serverUrls[1])) {
				mCardTemplateCode = cardCode[1];
			}
			else if (server_selection_url.equals(serverUrls[2])) {
				mCardTemplateCode = cardCode[2];
			}

			mProgressDialog = new ProgressDialog(ReferFriend.this);

			mProgressDialog.setMessage(getResources().getString(R.string.validating_referral_label));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (result != null) {
				if (result instanceof PxException) {
					Toast.makeText(ReferFriend.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				}
				else if (result instanceof PxInvalidInputsException) {
					Toast.makeText(ReferFriend.this, ((PxInvalidInputsException) result).getMessage(), Toast.LENGTH_LONG).show();
				}
				else {

					// On success the saved custom message is removed from preferences, while
					// send_referral_cust_msg keeps its value for this instance.
					AlertDialog alert = new AlertDialog.Builder(ReferFriend.this).setTitle("Success").setMessage(R.string.success_referral_email_label)
							.setPositiveButton(R.string.ok, null).show();
					alert.setCancelable(false);
					Editor editor = sharedpreferences.edit();
					editor.remove("Custom_msg");
					editor.commit();

				}

			}

		}

		protected Object doInBackground(Void... arg0) {

			try {
				// The username is read first because addreferral needs it; either API exception is
				// returned as the result for onPostExecute to show as a toast.
				username = AppUtil.sPxAPI.getTokenInfo().getUsername();
				response = AppUtil.sPxAPI.addreferral(ReferFriend.this, username, listemails, send_referral_cust_msg, mCardTemplateCode);

				return response;
			}
			catch (PxException e) {
				return e;
			}
			catch (PxInvalidInputsException e) {
				return e;
			}
		}
	}

}
