/*
 * Drives the profile screens end to end under Robolectric against the HTTP server held in the
 * inherited server field. Each test signs in, builds activities from the intents the previous
 * screen started, clicks their views, and checks toasts, dialogs, started intents and what the
 * server recorded. The helpers open screens in a fixed order: the balance screen first, then a
 * drawer item. They wait on background work with waitUntil and read Robolectric's shared shadows
 * for the latest dialog, popup window and toast, so each helper acts on whatever was shown last.
 * The nested Contacts provider answers the e-mail picker with one generated address per requested
 * row id.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ScreenTestBase;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.server.PxServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs through the screens against the server replacement: edit account, refer a
 * friend (SMS, e-mail, Facebook, Twitter) and the embedded browser.
 */
public class ProfileJobsTest extends ScreenTestBase {

	/**
	 * Runs before each test. DrawerActivity.currentPosition is static and outlives every activity,
	 * so it is set back to -1 to keep a position chosen in one test from carrying into the next.
	 * The flag in the PREFERENCE file is set so the balance screen's push prompt does not open.
	 */
	@Before
	public void resetScreens() {
		DrawerActivity.currentPosition = -1;
		// The push prompt of the balance screen was answered before.
		context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("dialog_Shown", true).commit();
	}

	// ------------------------------------------------------------------ 20. edit account

	@Test
	public void editAccountShowsTheProfileSavesChangesAndShowsThemWhenReopened() throws Exception {
		// Restarts the server on port 8180 before signing in, so the sign-in and every later
		// request go to that server.
		onFirstServer();
		signIn("alice", "alice123");
		// A null intent builds Balance as a plain launch. openBalance returns only after the
		// loading dialog has closed, so the drawer can be used at once.
		Balance balance = openBalance(null);
		EditAccount edit = openEditAccount(balance);

		// These values come from the profile the server stores for the signed-in account, which
		// shows the form was filled from the server's answer.
		assertEquals("Alice", text(edit, R.id.firstName));
		assertEquals("1988-04-12", text(edit, R.id.dateOfBirth));
		assertEquals("Ms.", selected(edit, R.id.salutation));
		assertEquals("United States", selected(edit, R.id.country));
		assertEquals("Jalvivio Market Street", selected(edit, R.id.favorite_store));
		assertEquals("Coffee", selected(edit, R.id.Custom_Question_1));

		((EditText) edit.findViewById(R.id.lastName)).setText("Archer-Lee");
		((EditText) edit.findViewById(R.id.Custom_Question_2)).setText("Bob Baker");
		select(edit, R.id.Custom_Question_1, "Tea");
		select(edit, R.id.favorite_store, "Jalvivio Mission");
		// The anniversary field opens a DatePickerDialog. updateDate takes a zero-based month, so
		// (2015, 5, 20) reads back as 2015-06-20 after the screen is reopened.
		edit.findViewById(R.id.anniversaryDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2015, 5, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the date-set callback posted by the positive button before
		// the form is submitted; without it the new date could be missing from the request.
		shadowOf(Looper.getMainLooper()).idle();
		edit.findViewById(R.id.do_submit).performClick();
		// The save runs in the background, so the test polls until the success toast appears.
		waitUntil(() -> "Changes Saved".equals(ShadowToast.getTextOfLatestToast()));
		// The customer number is read straight from the server's account and must still be C-1001,
		// so the save left fields the form does not edit as they were.
		assertEquals("C-1001", server.program.authenticate(AppUtil.sPxAPI.getTokenInfo().getAccessToken())
				.getJSONObject("fields").getString("customerNumber"));

		// Going back and reopening through the drawer makes a new screen load the profile from the
		// server again. The asserts below therefore check what was stored, not what stayed in the
		// old views.
		edit.onBackPressed();
		EditAccount reopened = openEditAccount(balance);
		assertEquals("Archer-Lee", text(reopened, R.id.lastName));
		// The date of birth was not touched and must come back unchanged.
		assertEquals("1988-04-12", text(reopened, R.id.dateOfBirth));
		assertEquals("2015-06-20", text(reopened, R.id.anniversaryDate));
		assertEquals("United States", selected(reopened, R.id.country));
		assertEquals("Jalvivio Mission", selected(reopened, R.id.favorite_store));
		assertEquals("Tea", selected(reopened, R.id.Custom_Question_1));
		assertEquals("Bob Baker", text(reopened, R.id.Custom_Question_2));
	}

	@Test
	public void editAccountNamesAnEmptyRequiredFieldAndShowsTheServersRefusals() throws Exception {
		onFirstServer();
		signIn("alice", "alice123");
		EditAccount edit = openEditAccount(openBalance(null));
		EditText firstName = (EditText) edit.findViewById(R.id.firstName);
		EditText email = (EditText) edit.findViewById(R.id.email);

		// A single space counts as empty. The toast gives the required-fields text followed by the
		// field's label on its own line.
		firstName.setText(" ");
		edit.findViewById(R.id.do_submit).performClick();
		assertEquals(edit.getString(R.string.required_fields_text) + "\nFirst name", ShadowToast.getTextOfLatestToast());

		firstName.setText("Alice");
		// This address belongs to another account, so the server refuses it as not unique. The
		// expected toast is built with the same AppUtil formatter the screen uses, so only the
		// field key has to match.
		email.setText("susan@example.com");
		edit.findViewById(R.id.do_submit).performClick();
		String taken = AppUtil.editformatUniquenessError(edit, "email");
		waitUntil(() -> taken.equals(ShadowToast.getTextOfLatestToast()));

		// An address with no '@'. The expected text is built from a map of field key to the
		// server's message, through the invalid-inputs formatter.
		email.setText("alice.example.com");
		edit.findViewById(R.id.do_submit).performClick();
		String invalid = AppUtil.editformatInvalidInputsError(edit,
				Collections.singletonMap("email", "is not a valid e-mail address"));
		waitUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
	}

	// ------------------------------------------------------------------ 21. refer a friend

	@Test
	public void referByTextMessageSendsTheReferralLink() throws Exception {
		// Without onFirstServer the test stays on the server the base class started.
		signIn("alice", "alice123");
		ReferFriend refer = openReferFriend();

		// The chat button starts an ACTION_VIEW intent with the SMS MIME type after background
		// work. peekNextStartedActivity is polled because it leaves the intent queued for
		// getNextStartedActivity to take.
		refer.findViewById(R.id.btn_chat).performClick();
		waitUntil(() -> shadowOf(refer).peekNextStartedActivity() != null);
		Intent sms = shadowOf(refer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String body = sms.getStringExtra("sms_body");
		String prefix = refer.getString(R.string.custom_refer_message_chat) + "\n";
		// The body is the chat message, a newline, then a referral link on the current server.
		// Only this prefix is checked, since the test does not fix the rest of the link.
		assertTrue(body, body.startsWith(prefix + server.url() + "/referral/"));
	}

	@Test
	public void referByEmailSendsAnInvitationToEachListedAddress() throws Exception {
		signIn("alice", "alice123");
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		ReferFriend refer = openReferFriend();

		refer.findViewById(R.id.btn_email).performClick();
		// An address written with "(at)" is refused with the validation toast. The latest address
		// dialog is then corrected and confirmed.
		typeAddress(R.id.contacts2, "carol(at)example.com");
		assertEquals(refer.getString(R.string.email_validation_text), ShadowToast.getTextOfLatestToast());
		EditText typed = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_emails);
		typed.setText("carol@example.com");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_yes).performClick();
		// Clearing the list drops the corrected address, so it is absent from the invited set
		// checked at the end.
		popupButton(R.id.clear_email_recipients).performClick();

		typeAddress(R.id.contacts2, "dave@example.com");
		typeAddress(R.id.add_more_recipients_directly, "erin@example.com");
		// The picker is started for a result. Answering it with row 1 of the e-mail content URI
		// makes the screen query the Contacts provider and add the address it generates.
		popupButton(R.id.select_more_contacts).performClick();
		IntentForResult pick = shadowOf(refer).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(refer).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "1")));

		popupButton(R.id.view_recipent_list).performClick();
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
		// Three recipients: the two typed addresses and the picked contact.
		assertEquals(3, list.getCount());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_no).performClick();

		popupButton(R.id.customizemessage).performClick();
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) message.findViewById(R.id.edit_custommsg)).setText("Come and earn points with me!");
		message.findViewById(R.id.btn_yes).performClick();
		popupButton(R.id.send_referral_emails).performClick();

		// Sending runs in the background, so the latest dialog's title is polled until it reads
		// Success.
		waitUntil(() -> "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals(refer.getString(R.string.success_referral_email_label),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The server's outbox holds the sent messages. Collecting their recipients into a set
		// checks which addresses got mail, and each body must start with the custom text, a
		// newline and the referral link.
		Set<String> invited = new HashSet<String>();
		for (JSONObject mail : server.program.outbox) {
			invited.add(mail.getString("to"));
			assertTrue(mail.getString("body").startsWith("Come and earn points with me!\n" + server.url() + "/referral/"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("dave@example.com", "erin@example.com", "contact1@example.com")), invited);
	}

	@Test
	public void shareOnFacebookPostsTheReferralLink() throws Exception {
		signIn("alice", "alice123");
		ReferFriend refer = openReferFriend();
		// Clears earlier log lines so the count below sees only what this click logs.
		ShadowLog.clear();

		refer.findViewById(R.id.btn_fblogin).performClick();
		waitUntil(() -> refer.getString(R.string.share_post).equals(ShadowToast.getTextOfLatestToast()));
		// The Facebook share is observed through log lines under the ShareApi tag. Exactly one
		// must appear, and it must contain the referral link after " / ".
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("ShareApi");
		assertEquals(1, posts.size());
		assertTrue(posts.get(0).msg, posts.get(0).msg.contains(" / " + server.url() + "/referral/"));
	}

	@Test
	public void tweetSignsInThroughTheTwitterPageAndPostsTheLink() throws Exception {
		// The Twitter flow runs against the server restarted on port 8180.
		onFirstServer();
		signIn("alice", "alice123");
		ReferFriend refer = openReferFriend();

		refer.findViewById(R.id.btn_twitlogin).performClick();
		// twitterPage skips results started for other request codes and returns the intent for
		// WebViewActivity, which is then built with that same intent.
		Intent page = twitterPage(refer);
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
		WebView webView = (WebView) web.get().findViewById(R.id.webview);
		// The sign-in page is fetched over plain HTTP without following redirects. Its Location
		// header is the callback URL the WebView would be sent to.
		String callback = signInAtTwitter(shadowOf(webView).getLastLoadedUrl());
		// The WebView client must take over that callback (true) and finish the web activity with
		// a result.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		assertTrue(web.get().isFinishing());
		// Delivers the web activity's result code and intent back to ReferFriend as the platform
		// would, which continues the flow into the tweet dialog.
		shadowOf(refer).receiveResult(page, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());

		AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((EditText) tweet.findViewById(R.id.share_text)).getText().toString();
		// The tweet text is the custom tweet message, a comma, a space and a newline, then the
		// referral link.
		assertTrue(text, text.startsWith(refer.getString(R.string.custom_refer_message_tweet) + ", \n" + server.url() + "/referral/"));
		tweet.findViewById(R.id.post_tweet).performClick();
		waitUntil(() -> refer.getString(R.string.tweeted_post).equals(ShadowToast.getTextOfLatestToast()));
		// tweets() reads the statuses the server recorded; exactly one is expected, carrying the
		// dialog's text unchanged.
		List<JSONObject> statuses = tweets();
		assertEquals(1, statuses.size());
		assertEquals(text, statuses.get(0).getString("text"));
	}

	@Test
	public void referFriendSurvivesBackingOutOfTheTwitterPageAndBeingRecreated() throws Exception {
		onFirstServer();
		signIn("alice", "alice123");
		ReferFriend refer = openReferFriend();
		refer.findViewById(R.id.btn_twitlogin).performClick();
		Intent page = twitterPage(refer);
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
		// Backing out finishes the web activity without reaching the callback. The result passed
		// back below must leave the dialogs as they were.
		web.get().onBackPressed();
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(refer).receiveResult(page, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());
		// The latest dialog is the same object, so no tweet dialog opened, and no status was
		// posted.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertTrue(tweets().isEmpty());

		// A ReferFriend built with no intent and then recreated must still inflate its layout.
		ActivityController<ReferFriend> again = Robolectric.buildActivity(ReferFriend.class).setup();
		again.recreate();
		assertNotNull(again.get().findViewById(R.id.btn_twitlogin));
	}

	// ------------------------------------------------------------------ 22. embedded browser

	@Test
	public void embeddedBrowserOpensTheSignedInPageWithTheSsoTokenAndCard() throws Exception {
		onFirstServer();
		// Right after a username/password sign-in no SSO sign-in is saved yet.
		signIn("alice", "alice123");
		Balance balance = openBalance(null);
		// The browser button starts EmbeddedBrowser. The captured intent is reused to build it,
		// and again to build the restored copy below.
		balance.findViewById(R.id.embeddedbrowserbtn).performClick();
		Intent intent = shadowOf(balance).getNextStartedActivity();
		assertEquals(EmbeddedBrowser.class.getName(), intent.getComponent().getClassName());
		ActivityController<EmbeddedBrowser> browser = Robolectric.buildActivity(EmbeddedBrowser.class, intent).setup();
		// assertPortalOf fetches the loaded page again from the server and checks the greeting and
		// the card.
		assertPortalOf(browser.get(), "Welcome Alice. Card 6001000000000011");
		// Opening the signed-in browser stores a third-party refresh token for the card in the
		// local database.
		assertNotNull(new PxDatabase(context).getThirdPartyRefreshToken("6001000000000011"));
		// When signed in, the browser screen has the drawer; the signed-out test expects none.
		assertNotNull(browser.get().findViewById(R.id.drawer_layout));

		// The process is gone while the screen is in the background: the API comes back from the
		// saved state, and the page opens signed in again.
		browser.pause().stop();
		Bundle saved = new Bundle();
		browser.saveInstanceState(saved);
		browser.destroy();
		// Nulling the static API models the lost process. The activity restored from the bundle
		// must rebuild it to load the signed-in page again.
		AppUtil.sPxAPI = null;
		EmbeddedBrowser restored = Robolectric.buildActivity(EmbeddedBrowser.class, intent).setup(saved).get();
		assertNotNull(restored.findViewById(R.id.drawer_layout));
		assertPortalOf(restored, "Welcome Alice. Card 6001000000000011");
	}

	@Test
	public void embeddedBrowserOpensTheUrlAsItIsWhenSignedOut() throws Exception {
		// With nobody signed in, SocialLogin's browser button opens the configured URL as it
		// stands, with no drawer and the action bar hidden.
		SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
		login.findViewById(R.id.embeddedbrowserbtn).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		EmbeddedBrowser browser = Robolectric.buildActivity(EmbeddedBrowser.class, intent).setup().get();
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		// The URL is loaded after the screen is set up, so it is polled before it is compared.
		waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals(browser.getString(R.string.embedded_browser_url), shadowOf(webView).getLastLoadedUrl());
		assertNull(browser.findViewById(R.id.drawer_layout));
		assertFalse(browser.getActionBar().isShowing());
	}

	// ------------------------------------------------------------------ helpers

	/** Moves the test onto the first configured server, localhost:8180, as a release build uses. */
	private void onFirstServer() throws Exception {
		// Stops the inherited server and starts a new one on 8180, then points the app's
		// server_key preference at its URL. The tests call it before signIn so the sign-in reaches
		// the new server.
		server.stop();
		server = PxServer.start(8180);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", server.url()).commit();
	}

	/** Opens the balance screen and waits until it has loaded the account. */
	private Balance openBalance(Intent intent) throws Exception {
		Balance balance = Robolectric.buildActivity(Balance.class, intent).setup().get();
		// Balance shows a loading dialog while it fetches the account. The wait ends once a latest
		// dialog exists and is no longer showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return balance;
	}

	/** Clicks the drawer item with this title and answers the screen it starts. */
	private Intent drawerItem(Activity from, String title) {
		// Builds each row's view through the adapter and compares its text1 title.
		// performItemClick runs the activity's listener, and the intent it started is returned. A
		// title with no match fails the test.
		ListView list = (ListView) from.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(title)) {
				list.performItemClick(row, i, i);
				return shadowOf(from).getNextStartedActivity();
			}
		}
		throw new AssertionError("no drawer item " + title);
	}

	private EditAccount openEditAccount(Balance balance) throws Exception {
		// The drawer's Edit Account intent builds the screen, so it starts with the extras the
		// drawer gives it.
		EditAccount edit = Robolectric.buildActivity(EditAccount.class, drawerItem(balance, "Edit Account")).setup().get();
		// The profile has loaded once firstName holds text and the latest dialog is hidden.
		waitUntil(() -> text(edit, R.id.firstName).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		return edit;
	}

	private ReferFriend openReferFriend() throws Exception {
		Balance balance = openBalance(null);
		// ReferFriend is opened from the drawer only after the balance screen has finished
		// loading.
		return Robolectric.buildActivity(ReferFriend.class, drawerItem(balance, "Refer a Friend")).setup().get();
	}

	private static String selected(Activity activity, int id) {
		// String.valueOf turns a null selection into "null" instead of throwing.
		return String.valueOf(((Spinner) activity.findViewById(id)).getSelectedItem());
	}

	private static void select(Activity activity, int id, String item) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches with equals on the adapter item, so the items must be the shown strings. The
			// first match wins and a missing entry fails the test.
			if (spinner.getItemAtPosition(i).equals(item)) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no entry " + item);
	}

	/** The button of the e-mail popup on screen. */
	private static View popupButton(int id) {
		// Takes the application's latest popup window, so it finds the e-mail popup only while no
		// other popup has opened since.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View button = popup.getContentView().findViewById(id);
		assertNotNull(button);
		return button;
	}

	/** Opens the address dialog with the popup button and adds the address. */
	private static void typeAddress(int button, String address) {
		// Each call opens a new address dialog from the popup and confirms it with the yes button.
		popupButton(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.add_emails)).setText(address);
		dialog.findViewById(R.id.btn_yes).performClick();
	}

	/** Waits for ReferFriend to open the Twitter sign-in page and answers its intent. */
	private Intent twitterPage(ReferFriend refer) throws Exception {
		IntentForResult started = null;
		// ReferFriend may start other activities for a result first. They are taken in order,
		// waiting for each to appear, until one carries WEBVIEW_REQUEST_CODE.
		while (started == null || started.requestCode != ReferFriend.WEBVIEW_REQUEST_CODE) {
			waitUntil(() -> shadowOf(refer).peekNextStartedActivityForResult() != null);
			started = shadowOf(refer).getNextStartedActivityForResult();
		}
		assertEquals(ReferFriend.WEBVIEW_REQUEST_CODE, started.requestCode);
		assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/** Loads the Twitter page as the WebView would and answers where it redirects to. */
	private static String signInAtTwitter(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@SuppressWarnings("unchecked")
	private List<JSONObject> tweets() throws Exception {
		// Reads PxServer's private mTwitter field by reflection, then that object's public
		// statuses field, which holds the posted statuses as JSON objects.
		Field twitter = PxServer.class.getDeclaredField("mTwitter");
		twitter.setAccessible(true);
		Object standIn = twitter.get(server);
		return (List<JSONObject>) standIn.getClass().getField("statuses").get(standIn);
	}

	/** The page the browser loaded, fetched from the server that issued its token. */
	private void assertPortalOf(EmbeddedBrowser browser, String expected) throws Exception {
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		// Polls until a loaded URL exists and contains no '$'.
		waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null && !shadowOf(webView).getLastLoadedUrl().contains("$"));
		Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
		// The card number must travel in the card query parameter.
		assertEquals("6001000000000011", loaded.getQueryParameter("card"));
		// Fetches the same path and encoded query from the test server, so the check sees the page
		// that server builds for the token and card in the URL.
		assertTrue(get(server.url() + loaded.getPath() + "?" + loaded.getEncodedQuery()).contains(expected));
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Status 400 and above are read from the error stream, so a refused page still returns its
		// body instead of throwing.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The contacts app's e-mail rows the picker hands back: row n is contactn@example.com. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Email._ID, Email.DATA1 });
			cursor.addRow(new Object[] { uri.getLastPathSegment(), "contact" + uri.getLastPathSegment() + "@example.com" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return Email.CONTENT_ITEM_TYPE;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The provider is read-only: each write method throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
