/*
 * Drives the sign-in, Facebook, reset-password, add-card, enroll, welcome and server-selection
 * screens under Robolectric against the test server. Each test builds a screen with open and acts
 * on its views. It then checks either the next started intent through assertScreen, or a toast's
 * text through toast(). toast() waits for the shown-toast count to pass the count read before the
 * click, so a toast left from an earlier step is never taken for the answer. Results are also
 * checked in the server's program state and the local database.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.StandInUser;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ScreenTestBase;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.server.PxServer;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Through the screens: start, sign in, Facebook, reset password, add card, enroll,
 * welcome and server selection, against the server replacement.
 */
public class SignInJobsTest extends ScreenTestBase {

	// ------------------------------------------------------------------ start

	@Test
	public void startWithASavedCardSignsInByItselfAndOpensBalance() throws Exception {
		signIn("alice", "alice123");
		// Clearing the static API after a sign-in leaves only what was saved, so SocialLogin has
		// to sign in again from the saved card by itself.
		AppUtil.sPxAPI = null;

		SocialLogin login = open(SocialLogin.class, null);

		assertScreen(Balance.class, next(login));
		// The rebuilt API must be signed in and carry the saved card.
		assertTrue(AppUtil.sPxAPI.isSignedIn());
		assertEquals("6001000000000011", AppUtil.sPxAPI.getCardNumber());
	}

	// ------------------------------------------------------------------ sign in

	@Test
	public void signInWithUsernameAndPasswordOpensBalance() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		// The typed credentials go through the sign-in button, and the token's username shows
		// which account signed in.
		type(login, R.id.username, "alice");
		type(login, R.id.password, "alice123");
		login.findViewById(R.id.signin_btn).performClick();

		assertScreen(Balance.class, next(login));
		assertEquals("alice", AppUtil.sPxAPI.getTokenInfo().getUsername());
	}

	@Test
	public void signInFailuresShowTheirMessages() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);

		// Each call types fresh credentials and returns the toast shown after its click; the
		// server's refusals come back word for word.
		assertEquals("No matching guests found", signInToast(login, "alice", "wrong-password"));
		assertEquals("Your account has been suspended", signInToast(login, "susan", "susan123"));
		assertEquals("Your account has been terminated", signInToast(login, "terry", "terry123"));
		// An empty password is refused with the more-fields text. The screen then shows the post
		// title, keeps the password field visible and starts no screen.
		assertEquals(login.getString(R.string.more_auth_fields_required), signInToast(login, "alice", ""));
		assertEquals(login.getString(R.string.add_card_section_title_post),
				((TextView) login.findViewById(R.id.add_card_section_title)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());

		// the server can't be reached
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", "http://127.0.0.1:9").commit();
		assertEquals("Connection refused", signInToast(login, "alice", "alice123"));
	}

	// ------------------------------------------------------------------ Facebook

	@Test
	public void facebookSignInOfALinkedAccountOpensBalance() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		// The Facebook button must be visible. Its user is linked to an account on the server, so
		// the click signs in as that account.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
		login.findViewById(R.id.login_button).performClick();

		assertScreen(Balance.class, next(login));
		assertEquals("sam.standin", AppUtil.sPxAPI.getTokenInfo().getUsername());
	}

	@Test
	public void facebookSignInOfAnUnknownAccountKeepsTheDetailsForEnrollment() throws Exception {
		// Signs the account in directly on the server program and clears its external accounts, so
		// the Facebook user maps to no account.
		JSONObject sam = server.program.signIn(new JSONObject().put("username", "sam.standin").put("password", "sam12345"));
		JSONObject samAccount = server.program.authenticate(sam.getJSONObject("token").getString("accessToken"));
		server.program.editExternalAccounts(samAccount, new JSONObject().put("account", "sam.standin").put("externalAccounts", new JSONArray()));

		final SocialLogin login = open(SocialLogin.class, null);
		login.findViewById(R.id.login_button).performClick();
		// The no-user popup opens after background work, so the latest popup is polled until it
		// exists and shows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return popup != null && popup.isShowing();
			}
		});
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.no_user_found).getVisibility());
		// The Facebook ID is kept in preferences under user_ID so the later enrollment can link
		// it.
		assertEquals(StandInUser.ID, AppUtil.getStringToPrefs(context, "user_ID"));

		popup.findViewById(R.id.I_Need_a_Card).performClick();
		Enroll enroll = open(Enroll.class, next(login));
		waitForEnrollForm(enroll);
		// The enroll form comes prefilled with the Facebook first and last name.
		assertEquals(StandInUser.FIRST_NAME, text(enroll, R.id.firstName));
		assertEquals(StandInUser.LAST_NAME, text(enroll, R.id.lastName));
		type(enroll, R.id.email, "sam.new@example.com");
		type(enroll, R.id.username, "sam.new");
		type(enroll, R.id.password, "secret99");
		enroll.findViewById(R.id.enroll_do_next).performClick();
		assertScreen(Welcome.class, next(enroll));

		// Signing in on the server by external identifier returns the new username, which shows
		// the account was linked to the Facebook ID.
		JSONObject linked = server.program.signIn(new JSONObject().put("externalIdentifier", "facebook")
				.put("externalAccountCode", StandInUser.ID));
		assertEquals("sam.new", linked.getJSONObject("token").getString("username"));
	}

	// ------------------------------------------------------------------ forgot password

	@Test
	public void forgotPasswordSendsTheResetForTheOneFieldFilled() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		// The username typed on the sign-in screen carries over into the reset screen's username
		// field.
		type(login, R.id.username, "sam.standin");
		login.findViewById(R.id.forgot_password).performClick();
		ResetPassword reset = open(ResetPassword.class, next(login));
		assertEquals("sam.standin", text(reset, R.id.username_title_reset_password_label_edittext));

		// With only the username filled, the reset is sent by mail; the last outbox entry is the
		// one just sent.
		assertEquals("Your username and temporary password was sent to sam.standin@example.com", submitReset(reset));
		JSONObject mail = server.program.outbox.get(server.program.outbox.size() - 1);
		assertEquals("sam.standin@example.com", mail.getString("to"));
	}

	@Test
	public void forgotPasswordAsksTheHintQuestion() throws Exception {
		ResetPassword reset = openResetPassword("alice");
		// This account has a hint question, so the server answers with a question dialog instead
		// of sending the mail.
		reset.findViewById(R.id.submit_reset_password_button).performClick();

		Dialog hint = waitForDialog(null);
		assertEquals("What was the name of your first pet?",
				((TextView) hint.findViewById(R.id.dialog_password_hint_question)).getText().toString());
		// The count read before each submit lets toast() wait for the answer to this click only.
		int toasts = ShadowToast.shownToastCount();
		((EditText) hint.findViewById(R.id.dialog_password_hint_answer)).setText("tom");
		hint.findViewById(R.id.dialog_submit_button).performClick();
		assertEquals("Invalid answer", toast(toasts));

		// A wrong answer brings a new hint dialog; passing the old one makes waitForDialog wait
		// for a different object.
		hint = waitForDialog(hint);
		assertEquals("What was the name of your first pet?",
				((TextView) hint.findViewById(R.id.dialog_password_hint_question)).getText().toString());
		toasts = ShadowToast.shownToastCount();
		((EditText) hint.findViewById(R.id.dialog_password_hint_answer)).setText("Rex");
		hint.findViewById(R.id.dialog_submit_button).performClick();
		assertEquals("Your username and temporary password was sent to alice@example.com", toast(toasts));
	}

	@Test
	public void forgotPasswordNeedsExactlyOneFieldAndShowsServerErrors() throws Exception {
		ResetPassword reset = openResetPassword("");
		// No field filled: the screen refuses before any request, with its text shown as it
		// stands.
		assertEquals("Unable to submit your information. Please fill in a maximum of one field on this page.", submitReset(reset));
		type(reset, R.id.username_title_reset_password_label_edittext, "alice");
		type(reset, R.id.email_address1_edittext, "alice@example.com");
		// Two fields filled are refused with the second wording.
		assertEquals("Unable to submit your information. Please do not fill in more than one field on this page.", submitReset(reset));

		type(reset, R.id.username_title_reset_password_label_edittext, "");
		type(reset, R.id.email_address1_edittext, "nobody@example.com");
		// Each remaining case fills exactly one field, so it reaches the server, and the server's
		// refusal is shown unchanged.
		assertEquals("No user found with the specified email address", submitReset(reset));
		type(reset, R.id.email_address1_edittext, "");
		type(reset, R.id.username_title_reset_password_label_edittext, "nobody");
		assertEquals("Username not found", submitReset(reset));
		type(reset, R.id.username_title_reset_password_label_edittext, "");
		type(reset, R.id.printed_card_number_title_label_edittext, "6001000000000029");
		assertEquals("Card not found", submitReset(reset));
		type(reset, R.id.printed_card_number_title_label_edittext, "");
		type(reset, R.id.username_title_reset_password_label_edittext, "bob");
		// For an account with no e-mail address, the toast shows the error code before the
		// message.
		assertEquals("reset_password.no_email: There is no e-mail address to send the password to", submitReset(reset));
	}

	// ------------------------------------------------------------------ add a card

	@Test
	public void addingAnUnregisteredCardOpensEnrollAndKeepsTheSsoToken() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		login.findViewById(R.id.create_account).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.I_Have_a_Card).performClick();
		AddCard addCard = open(AddCard.class, next(login));

		type(addCard, R.id.printedCardNumber, "6001000000000029");
		// A card with no account leads to Enroll.
		addCard.findViewById(R.id.signin_btn).performClick();

		assertScreen(Enroll.class, next(addCard));
		// The refresh token is saved in the background, so the database is polled for this card.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new PxDatabase(context).getThirdPartyRefreshToken("6001000000000029") != null;
			}
		});
	}

	@Test
	public void addCardChecksTheCardAndItsCredentials() throws Exception {
		AddCard addCard = open(AddCard.class, null);
		// Signed out, the username field is hidden and only the card number is asked for.
		assertEquals(View.GONE, addCard.findViewById(R.id.username).getVisibility());
		assertEquals(addCard.getString(R.string.valid_edit_text_required), addCardToast(addCard, "", "", ""));
		// An empty card gives the validation text, a card that already has an account gives the
		// already-registered text, and an unknown card gives the server's no-match text.
		assertEquals(addCard.getString(R.string.already_registered_card), addCardToast(addCard, "6001000000000011", "", ""));
		assertEquals("No matching guests found", addCardToast(addCard, "6009999999999999", "", ""));

		// Once another account is signed in, the username field and reset button show, and adding
		// a card asks for that card's credentials too.
		signIn("bob", "bob123");
		addCard = open(AddCard.class, null);
		assertEquals(View.VISIBLE, addCard.findViewById(R.id.username).getVisibility());
		assertEquals(View.VISIBLE, addCard.findViewById(R.id.reset_btn).getVisibility());
		// A username with no card or password is refused with the more-fields text.
		assertEquals(addCard.getString(R.string.more_auth_fields_required), addCardToast(addCard, "", "alice", ""));
		type(addCard, R.id.printedCardNumber, "6001000000000011");
		type(addCard, R.id.username, "alice");
		type(addCard, R.id.password, "alice123");
		addCard.findViewById(R.id.signin_btn).performClick();
		assertScreen(Balance.class, next(addCard));
		// Adding the card opens Balance and saves a refresh token for that card in the background.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new PxDatabase(context).getThirdPartyRefreshToken("6001000000000011") != null;
			}
		});
	}

	@Test
	public void addCardRecreatedAfterTheProcessDiedShowsTheStateOfTheRestoredApi() throws Exception {
		signIn("bob", "bob123");
		ActivityController<AddCard> controller = Robolectric.buildActivity(AddCard.class).setup();
		AddCard addCard = controller.get();
		type(addCard, R.id.printedCardNumber, "6001000000000011");
		type(addCard, R.id.username, "alice");
		type(addCard, R.id.password, "alice123");
		addCard.findViewById(R.id.signin_btn).performClick();
		// The sign-in answers in the background; the screen is saved and the process dies before
		// the answer reaches it.
		for (int i = 0; i < 500 && !AppUtil.sPxAPI.isSignedIn(); i++) {
			Thread.sleep(20);
		}
		assertTrue(AppUtil.sPxAPI.isSignedIn());
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Nulling the static API models the lost process. The restored screen must read the
		// signed-in state back from the bundle and show the username field and reset button.
		AppUtil.sPxAPI = null;

		AddCard restored = Robolectric.buildActivity(AddCard.class).setup(saved).get();
		assertEquals(View.VISIBLE, restored.findViewById(R.id.username).getVisibility());
		assertEquals(View.VISIBLE, restored.findViewById(R.id.reset_btn).getVisibility());
	}

	// ------------------------------------------------------------------ enroll

	@Test
	public void enrollingANewMemberBuildsTheFormAndOpensWelcome() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		login.findViewById(R.id.create_account).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.I_Need_a_Card).performClick();
		Enroll enroll = open(Enroll.class, next(login));
		waitForEnrollForm(enroll);

		// The form is built from the server's enrollment config: salutation first, then first
		// name, and required fields end their hint with '*'.
		ViewGroup form = (ViewGroup) enroll.findViewById(R.id.field_layout);
		assertEquals(R.id.salutation, form.getChildAt(0).getId());
		assertEquals(R.id.firstName, form.getChildAt(1).getId());
		assertTrue(((EditText) enroll.findViewById(R.id.lastName)).getHint().toString().endsWith("*"));
		assertEquals(View.VISIBLE, enroll.findViewById(R.id.companyName).getVisibility());
		Spinner coffee = (Spinner) enroll.findViewById(R.id.Custom_Question_1);
		assertTrue(coffee.getCount() > 1);
		assertTrue(enroll.findViewById(R.id.Custom_Question_2) instanceof EditText);
		Spinner store = (Spinner) enroll.findViewById(R.id.favorite_store);
		assertEquals(View.VISIBLE, store.getVisibility());
		// The store spinner holds one entry per store in the FAV group plus one extra entry.
		assertEquals(server.program.storesByGroup("FAV").getJSONArray("stores").length() + 1, store.getCount());

		fillEnrollForm(enroll, "nina", "nina@example.com");
		// The asserts below expect the list entry one before each spinner position: coffee
		// position 2 gives values[1] and store position 3 gives stores[2].
		coffee.setSelection(2);
		store.setSelection(3);
		enroll.findViewById(R.id.enroll_do_next).performClick();
		assertScreen(Welcome.class, next(enroll));

		JSONObject nina = server.program.signIn(new JSONObject().put("username", "nina").put("password", "nina1234"));
		JSONObject account = server.program.authenticate(nina.getJSONObject("token").getString("accessToken"));
		assertEquals("Nina", account.getJSONObject("user").getString("firstName"));
		// The first entry of the JV100 config is custom1, whose chosen code must be stored on the
		// user.
		JSONObject custom1 = server.program.enrollmentConfig("JV100").getJSONArray("config").getJSONObject(0);
		assertEquals("custom1", custom1.getString("field"));
		assertEquals(custom1.getJSONArray("values").getJSONObject(1).getString("code"), account.getJSONObject("user").getString("custom1"));
		assertEquals(server.program.storesByGroup("FAV").getJSONArray("stores").getJSONObject(2).getString("code"),
				account.getJSONObject("fields").getJSONObject("favoriteStore").getString("code"));
	}

	@Test
	public void enrollNamesMissingAndTakenFieldsAndStaysUsable() throws Exception {
		Enroll enroll = open(Enroll.class, null);
		waitForEnrollForm(enroll);

		// The username belongs to an existing account and the last name is cleared. The missing
		// field is named first, before the server is asked about uniqueness.
		fillEnrollForm(enroll, "alice", "nina@example.com");
		type(enroll, R.id.lastName, "");
		int toasts = ShadowToast.shownToastCount();
		enroll.findViewById(R.id.enroll_do_next).performClick();
		assertEquals(enroll.getString(R.string.required_fields_text) + "\nLast name", toast(toasts));

		type(enroll, R.id.lastName, "Novak");
		toasts = ShadowToast.shownToastCount();
		enroll.findViewById(R.id.enroll_do_next).performClick();
		// Uniqueness refusals name the field by its label through the uniqueness format string.
		assertEquals(enroll.getString(R.string.uniqueness_error_format, "Username"), toast(toasts));

		type(enroll, R.id.username, "nina");
		// With a free username, the taken e-mail is named next.
		type(enroll, R.id.email, "alice@example.com");
		toasts = ShadowToast.shownToastCount();
		enroll.findViewById(R.id.enroll_do_next).performClick();
		assertEquals(enroll.getString(R.string.uniqueness_error_format, "E-mail"), toast(toasts));

		type(enroll, R.id.email, "nina@example.com");
		enroll.findViewById(R.id.enroll_do_next).performClick();
		// Once both are free, enrollment goes through to Welcome.
		assertScreen(Welcome.class, next(enroll));
	}

	@Test
	public void enrollingASignedInCardRegistersItAndOpensBalance() throws Exception {
		// Adding an unknown card while signed out leads to Enroll. Enrolling from there registers
		// the card to the new account and opens Balance instead of Welcome.
		AddCard addCard = open(AddCard.class, null);
		type(addCard, R.id.printedCardNumber, "6001000000000029");
		addCard.findViewById(R.id.signin_btn).performClick();
		Enroll enroll = open(Enroll.class, next(addCard));
		waitForEnrollForm(enroll);

		fillEnrollForm(enroll, "nina", "nina@example.com");
		enroll.findViewById(R.id.enroll_do_next).performClick();
		assertScreen(Balance.class, next(enroll));
		assertEquals("6001000000000029", server.program.signIn(new JSONObject().put("username", "nina").put("password", "nina1234"))
				.getJSONObject("token").getString("printedCardNumber"));
	}

	// ------------------------------------------------------------------ welcome

	@Test
	public void welcomeLeadsOnToBalance() throws Exception {
		signIn("alice", "alice123");
		Welcome welcome = open(Welcome.class, null);
		welcome.findViewById(R.id.welcome_continue).performClick();
		// Continue starts Balance and finishes Welcome.
		assertScreen(Balance.class, shadowOf(welcome).getNextStartedActivity());
		assertTrue(welcome.isFinishing());
	}

	// ------------------------------------------------------------------ server selection

	@Test
	public void aServerPickedOnEnrollTakesTheEnrollment() throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		login.findViewById(R.id.create_account).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.I_Need_a_Card).performClick();
		Enroll enroll = open(Enroll.class, next(login));
		waitForEnrollForm(enroll);

		// another listed server, picked while Enroll is open
		List<String> urls = Arrays.asList(context.getResources().getStringArray(R.array.server_url));
		int position = (urls.indexOf(server.url()) + 1) % urls.size();
		// A second server is started on that URL's port so the enrollment has a server to reach;
		// finally stops it whatever the outcome.
		PxServer second = PxServer.start(new URI(urls.get(position)).getPort());
		try {
			enroll.findViewById(R.id.signin_server_list).performClick();
			ServerSelectionActivity selection = open(ServerSelectionActivity.class, next(enroll));
			// Clicking the row stores its URL under server_key and finishes the selection screen.
			shadowOf((ListView) selection.findViewById(R.id.server_list)).performItemClick(position);
			assertEquals(urls.get(position), PreferenceManager.getDefaultSharedPreferences(context).getString("server_key", null));
			assertTrue(selection.isFinishing());

			fillEnrollForm(enroll, "nina", "nina@example.com");
			enroll.findViewById(R.id.enroll_do_next).performClick();
			assertScreen(Welcome.class, next(enroll));
			JSONObject nina = new JSONObject().put("username", "nina").put("password", "nina1234");
			// The new account exists on the second server, so the enrollment went to the server
			// picked while Enroll was open.
			assertEquals("nina", second.program.signIn(nina).getJSONObject("token").getString("username"));
		} finally {
			second.stop();
		}
	}

	// ------------------------------------------------------------------ helpers

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs create, start and resume; a null intent builds the screen as a plain launch.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The reset screen as the sign-in screen's forgot-password link opens it. */
	private ResetPassword openResetPassword(String username) throws Exception {
		SocialLogin login = open(SocialLogin.class, null);
		type(login, R.id.username, username);
		login.findViewById(R.id.forgot_password).performClick();
		return open(ResetPassword.class, next(login));
	}

	private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
		// Checks only the component's class name; a null intent means no screen was started.
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Waits for a toast after the given count of shown toasts and returns its text. */
	private String toast(final int shownBefore) throws Exception {
		// Waits until the shown-toast count passes the given count, then reads the latest toast.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > shownBefore;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	private String signInToast(SocialLogin login, String username, String password) throws Exception {
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		int toasts = ShadowToast.shownToastCount();
		// The count is read before the click so that only a toast caused by this click ends the
		// wait.
		login.findViewById(R.id.signin_btn).performClick();
		return toast(toasts);
	}

	private String addCardToast(AddCard addCard, String card, String username, String password) throws Exception {
		type(addCard, R.id.printedCardNumber, card);
		type(addCard, R.id.username, username);
		type(addCard, R.id.password, password);
		int toasts = ShadowToast.shownToastCount();
		addCard.findViewById(R.id.signin_btn).performClick();
		return toast(toasts);
	}

	private String submitReset(ResetPassword reset) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		reset.findViewById(R.id.submit_reset_password_button).performClick();
		return toast(toasts);
	}

	/**
	 * Waits for a showing dialog that is not the previous one and has the hint submit button,
	 * which skips dialogs of other kinds.
	 */
	private Dialog waitForDialog(final Dialog previous) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d != previous && d.isShowing() && d.findViewById(R.id.dialog_submit_button) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until the enrollment form has its custom questions and favourite stores. */
	private void waitForEnrollForm(final Enroll enroll) throws Exception {
		// The form is ready once the first custom question view exists and the store spinner is
		// visible.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return enroll.findViewById(R.id.Custom_Question_1) != null
						&& enroll.findViewById(R.id.favorite_store).getVisibility() == View.VISIBLE;
			}
		});
	}

	/**
	 * Fills the five fields every enrollment here needs; nina1234 is the password the tests later
	 * use to sign in on the server.
	 */
	private static void fillEnrollForm(Enroll enroll, String username, String email) {
		type(enroll, R.id.firstName, "Nina");
		type(enroll, R.id.lastName, "Novak");
		type(enroll, R.id.email, email);
		type(enroll, R.id.username, username);
		type(enroll, R.id.password, "nina1234");
	}
}
