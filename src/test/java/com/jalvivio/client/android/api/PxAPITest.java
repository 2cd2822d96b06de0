package com.jalvivio.client.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.server.PxServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PxAPI against the server replacement, started in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PxAPITest {
	private static final String PROGRAM = "JV100";
	private static final String ALICE_CARD = "6001000000000011";
	private static PxServer server;
	private static int guests;
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PxServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void selectServer() {
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", server.url()).commit();
	}

	private static GuestAuthenticationFields credentials(String card, String username, String password) {
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		fields.setPrintedCardNumber(card);
		fields.setUsername(username);
		fields.setPassword(password);
		return fields;
	}

	private PxAPI signIn(String username, String password) throws Exception {
		PxAPI api = new PxAPI(context);
		api.signIn(context, PROGRAM, credentials(null, username, password));
		return api;
	}

	/**
	 * A new guest of its own, signed in, so that tests changing an account do not meet.
	 */
	private PxAPI newGuest(String email) throws Exception {
		UserFields user = new UserFields();
		user.setUsername("guest" + ++guests);
		user.setPassword("secret1");
		user.setFirstName("Gina");
		user.setEmail(email);
		user.setPasswordHintQuestion("Favorite color?");
		user.setPasswordHintAnswer("Green");
		PxAPI api = new PxAPI(context);
		api.createAndRegister(context, user, new AccountFields(), new ArrayList<String>(), PROGRAM);
		return api;
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private static String lastMailBody() {
		return server.program.outbox.get(server.program.outbox.size() - 1).optString("body");
	}

	@Test
	public void createAndRegisterThenSignInByUsernameAndBySavedCard() throws Exception {
		UserFields user = new UserFields();
		user.setUsername("newbie");
		user.setPassword("newbie1");
		user.setEmail("newbie@example.com");
		user.setCustomQuestion("TEA", 1);
		AccountFields account = new AccountFields();
		account.setFavoriteStore("S002");
		PxAPI created = new PxAPI(context);
		String card = created.createAndRegister(context, user, account, Arrays.asList("email"), PROGRAM);
		assertTrue(created.isSignedIn());
		assertEquals(card, created.getCardNumber());
		assertTrue(created.returnAccountStatus().startsWith("\"result\":\"SUCCESS\""));

		PxAPI byName = signIn("newbie", "newbie1");
		assertEquals(card, byName.getTokenInfo().getPrintedCardNumber());
		assertTrue(byName.hasSavedCard(context));
		assertEquals(card, byName.getDefaultCardNumber(context));
		assertEquals(0, byName.getDefaultCardIndex(context));
		assertTrue(byName.isCardSaved(context, card));
		assertEquals(Arrays.asList(card), byName.getSavedCards(context));

		PxAPI restarted = new PxAPI(context);
		assertFalse(restarted.isSignedIn());
		AccountInformation info = restarted.signInWithExistingCard(context, restarted.getDefaultCardNumber(context));
		assertTrue(info.isRegistered());
		assertEquals("newbie", info.getUsername());
		assertEquals("{\"code\":\"S002\"}", info.getFields().getFavoriteStore());
	}

	@Test
	public void unregisteredCardSignsInThenRegisters() throws Exception {
		PxAPI api = new PxAPI(context);
		AccountInformation info = api.signIn(context, PROGRAM, credentials("6001000000000078", null, null));
		assertFalse(info.isRegistered());
		assertTrue(api.isSignedIn());
		assertNull(api.getDefaultCardNumber(context));

		UserFields user = new UserFields();
		user.setUsername("carded");
		user.setPassword("carded1");
		assertEquals("carded", api.register(context, user, new AccountFields(), null));
		api.updateDefaultIdentity(context);
		assertEquals("6001000000000078", api.getDefaultCardNumber(context));
		assertTrue(signIn("carded", "carded1").getAccountInformation(context).isRegistered());
	}

	@Test
	public void wrongPasswordMissingCredentialsAndClosedAccountsFail() throws Exception {
		try {
			signIn("alice", "wrong");
			fail();
		} catch (PxException e) {
			assertEquals("authentication.no_matching_guests: No matching guests found", e.getMessage());
		}
		try {
			new PxAPI(context).signIn(context, PROGRAM, credentials(ALICE_CARD, null, null));
			fail();
		} catch (PxInsufficientAuthInfoException e) {
			assertEquals(Arrays.asList("username", "password"), e.getAuthenticationMethods().get(0).getRequiredFields());
		}
		for (String name : new String[] { "terry", "susan" }) {
			PxAPI api = new PxAPI(context);
			try {
				api.signIn(context, PROGRAM, credentials(null, name, name + "123"));
				fail();
			} catch (PxException e) {
				String[] pairs = api.returnAccountStatus().split(",");
				assertEquals("INVALID_STATUS", pairs[0].split(":")[1].replace("\"", ""));
				assertEquals(name.equals("terry") ? "TERMINATED" : "SUSPENDED", pairs[1].split(":")[1].replace("\"", ""));
			}
		}
	}

	@Test
	public void enrollmentConfigHasCustomQuestions() throws Exception {
		List<EnrollmentConfigField> config = new PxAPI(context).getEnrollmentConfig(context, PROGRAM).getConfig();
		EnrollmentConfigSelectionField drink = (EnrollmentConfigSelectionField) config.get(0);
		assertEquals("custom1", drink.getField());
		assertEquals("TEA", drink.getValues()[1].getCode());
		assertEquals(30, ((EnrollmentConfigEntryField) config.get(1)).getMaxLength());
	}

	@Test
	public void nearbyStoresByPositionAndPostalCode() throws Exception {
		PxAPI api = new PxAPI(context);
		List<Store> near = api.nearbyLocations(context, 37.79, -122.40, 5.0, null, null);
		assertEquals("S001", near.get(0).getCode());
		assertEquals(3, near.size());
		for (int i = 1; i < near.size(); i++) {
			assertTrue(near.get(i - 1).getDistance() <= near.get(i).getDistance());
		}
		assertEquals(2, api.nearbyLocations(context, 37.79, -122.40, 5.0, 2, "FAV").size());
		assertEquals("S006", api.nearbyLocations(context, 37.79, -122.40, 20.0, null, "TRAVEL").get(0).getCode());

		Store oakland = api.nearbyLocationsForPostalCode(context, " 94607 ", 10.0, null, null).get(0);
		assertEquals("S004", oakland.getCode());
		assertEquals("5105550104", oakland.getAddress().getPhone());
		assertTrue(api.nearbyLocationsForPostalCode(context, "10001", 10.0, null, null).isEmpty());
		try {
			api.nearbyLocationsForPostalCode(context, "ABCDE", null, null, null);
			fail();
		} catch (PxException e) {
			assertTrue(e.toString().contains("invalid"));
		}
		assertEquals(5, api.getStoresByStoreGroup(context, "FAV").size());
	}

	@Test
	public void checkInThenAlreadyCheckedIn() throws Exception {
		PxAPI api = newGuest("checkin@example.com");
		Store store = api.getStoresByStoreGroup(context, "FAV").get(1);
		CheckinReply reply = api.checkIn(context, store);
		Date expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(reply.getExpirationTime());
		assertTrue(expires.after(new Date()));
		assertEquals(api.getCardNumber(), reply.getPrintedCardNumber());
		assertEquals(reply.getShortCardNumber(), api.getShortCardNumberForLocation(context, store.getCode()));
		try {
			api.checkIn(context, store);
			fail();
		} catch (PxAlreadyCheckedInException e) {
			assertEquals(reply.getShortCardNumber(), e.getShortCardNumber());
			assertEquals(expires, e.getExpiration());
		}
		CheckinReply corporate = api.checkIn(context, null);
		assertEquals(corporate.getShortCardNumber(), api.getShortCardNumberForLocation(context, "corp"));
		assertNotEquals(reply.getShortCardNumber(), corporate.getShortCardNumber());
		api.checkIn(context, api.getStoresByStoreGroup(context, "FAV").get(2));
		try {
			api.checkIn(context, api.getStoresByStoreGroup(context, "FAV").get(3));
			fail();
		} catch (PxAlreadyCheckedInException e) {
			assertNull(e.getShortCardNumber());
			assertTrue(e.getMessage().contains("Already checked in"));
		}
	}

	@Test
	public void accountAndUserInformationWithExternalAccountsAndEmailVerification() throws Exception {
		GuestAuthenticationFields facebook = new GuestAuthenticationFields();
		facebook.setExternalIdentifier("facebook");
		facebook.setExternalAccountCode("100000000000001");
		PxAPI api = new PxAPI(context);
		assertEquals("sam.standin", api.signIn(context, PROGRAM, facebook).getUsername());
		assertEquals("ACTIVE", api.returnAccountStatus().split(",")[2].split(":")[1].replace("\"", ""));

		AccountInformation info = api.getAccountInformation(context);
		assertEquals("Stored Value", info.getStoredValueBalance().getName());
		assertEquals("5.50", info.getStoredValueBalance().getBalance().toString());
		assertEquals(Integer.valueOf(1), info.getPointBalances().get(0).getWalletCode());
		UserFields fields = api.getUserInformation(context, "sam.standin").getFields();
		assertEquals("Sam", fields.getFirstName());
		assertFalse(fields.getEmailVerified());

		assertEquals("sam.standin@example.com", api.sendVerificationEmail(context, "sam.standin"));
		String link = lastMailBody().replaceAll("(?s).*(http\\S+).*", "$1");
		assertTrue(get(link).startsWith("200"));
		assertTrue(api.getUserInformation(context, "sam.standin").getFields().getEmailVerified());

		PxAPI guest = newGuest("linked@example.com");
		ExternalAccount link2 = new ExternalAccount();
		link2.setIntegration("facebook");
		link2.setAccountCode("555");
		guest.editExternalAccounts(context, guest.getTokenInfo().getUsername(), PROGRAM, Arrays.asList(link2));
		facebook.setExternalAccountCode("555");
		PxAPI viaFacebook = new PxAPI(context);
		viaFacebook.signIn(context, PROGRAM, facebook);
		assertEquals(guest.getCardNumber(), viaFacebook.getCardNumber());
		try {
			guest.editExternalAccounts(context, "alice", PROGRAM, Arrays.asList(link2));
			fail();
		} catch (PxInsufficientTokenScopeException expected) {
		}
	}

	@Test
	public void editAccountChecksUniquenessAndInputs() throws Exception {
		PxAPI api = newGuest("editor@example.com");
		UserFields user = new UserFields();
		user.setFirstName("Eddie");
		user.setEmail("alice@example.com");
		try {
			api.editAccount(context, user, null, Arrays.asList("email"));
			fail();
		} catch (PxUniquenessException e) {
			assertEquals("email", e.getField());
		}
		user.setEmail("not-an-address");
		try {
			api.editAccount(context, user, null, Arrays.asList("email"));
			fail();
		} catch (PxInvalidInputsException e) {
			assertTrue(e.getErrorsByField().containsKey("email"));
		}
		user.setEmail("eddie@example.com");
		AccountFields account = new AccountFields();
		account.setFavoriteStore("S003");
		api.editAccount(context, user, account, Arrays.asList("email"));
		assertEquals("{\"code\":\"S003\"}", api.getAccountInformation(context).getFields().getFavoriteStore());
		UserFields stored = api.getUserInformation(context, api.getTokenInfo().getUsername()).getFields();
		assertEquals("Eddie", stored.getFirstName());
		assertEquals("eddie@example.com", stored.getEmail());
	}

	@Test
	public void resetPasswordAsksTheHintQuestionThenMailsAPassword() throws Exception {
		String username = newGuest("forgot@example.com").getTokenInfo().getUsername();
		PxAPI api = new PxAPI(context);
		try {
			api.resetPassword(context, "", "nobody", null, null);
			fail();
		} catch (PxException e) {
			assertEquals("reset_password.invalid_user: Could not load user", e.getMessage());
		}
		try {
			api.resetPassword(context, ALICE_CARD, username, null, null);
			fail();
		} catch (PxException e) {
			assertTrue(e.getResponse().contains("reset_password.invalid_argument"));
		}
		try {
			api.resetPassword(context, "", "", "forgot@example.com", null);
			fail();
		} catch (PxException e) {
			assertEquals("Favorite color?", e.getMessage());
			assertTrue(e.getResponse().contains("more_info"));
		}
		try {
			api.resetPassword(context, "", username, null, "red");
			fail();
		} catch (PxException e) {
			assertTrue(e.getResponse().contains("reset_password.invalid_answer"));
		}
		assertEquals("forgot@example.com", api.resetPassword(context, "", username, null, "green").getEmail());
		String temporary = lastMailBody().replaceAll("(?s).*Temporary password: (\\S+).*", "$1");
		assertTrue(signIn(username, temporary).isSignedIn());
	}

	@Test
	public void referralLinkAndEmailReferrals() throws Exception {
		PxAPI api = signIn("alice", "alice123");
		String url = api.referral(context).getString("url");
		assertTrue(get(url).contains("Alice invited you"));
		JSONObject sent = api.addreferral(context, "alice", Arrays.asList("friend@example.com"), "Come along", PROGRAM);
		assertEquals(1, sent.getInt("sent"));
		assertEquals("friend@example.com", server.program.outbox.get(server.program.outbox.size() - 1).getString("to"));
		assertTrue(lastMailBody().contains(url));
		try {
			api.addreferral(context, "alice", Arrays.asList("friend"), "Come along", PROGRAM);
			fail();
		} catch (PxInvalidInputsException e) {
			assertTrue(e.getErrorsByField().containsKey("emails"));
		}
	}

	@Test
	public void messagesListAndDelete() throws Exception {
		PxAPI api = signIn("alice", "alice123");
		JSONArray messages = api.getMyMessages(context, "alice").getJSONArray("messages");
		assertTrue(messages.length() >= 2);
		long id = messages.getJSONObject(0).getLong("id");
		api.deleteMessage(context, "alice", id);
		JSONArray left = api.getMyMessages(context, "alice").getJSONArray("messages");
		assertEquals(messages.length() - 1, left.length());
		try {
			api.deleteMessage(context, "alice", id);
			fail();
		} catch (PxException e) {
			assertTrue(e.getMessage().startsWith("messages.invalid_message"));
		}
	}

	@Test
	public void rechargesSavedCardAutoRechargeAndHistory() throws Exception {
		PxAPI api = newGuest("payer@example.com");
		PaymentConfig config = api.getPaymentConfig(context, PROGRAM);
		assertEquals(10.0, config.getMinimumAmount(), 0);
		PaymentMethod card = new PaymentMethod();
		card.setCardholderName("Gina Payer");
		card.setCardNumber("4111111111111112");
		card.setExpirationMonth(12);
		card.setExpirationYear(2099);
		card.setSecurityCode("123");
		card.setSaveCard(true);
		try {
			api.recharge(context, 20.0, card, new Address2());
			fail();
		} catch (PxInvalidInputsException e) {
			assertTrue(e.getErrorsByField().containsKey("cardNumber"));
		}
		card.setCardNumber("4111 1111 1111 1111");
		assertEquals("20.00", api.recharge(context, 20.0, card, new Address2()).getJSONObject("storedValueBalance").getString("balance"));
		SavedCreditCardResponsePaymentMethod saved = api.getsavecarddetails(context);
		assertEquals("1111", saved.getLastFour());

		PaymentMethod savedCard = new PaymentMethod();
		savedCard.setSavedCardCode(saved.getSavedCardCode());
		api.savedrecharge(context, 10.0, savedCard);
		JSONObject auto = api.autoRechargeEnabled(context, 50.0, 25.0, savedCard, new Address());
		assertEquals("55.00", auto.getJSONObject("storedValueBalance").getString("balance"));
		assertFalse(api.autoRechargeDisable(context, false).getJSONObject("autoRecharge").getBoolean("enabled"));

		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		JSONArray history = new JSONObject(api.rechargeHistory(context, null, today, today)).getJSONArray("transactions");
		assertEquals(3, history.length());
		assertEquals("AUTO_RECHARGE", history.getJSONObject(2).getString("type"));
		assertEquals(0, new JSONObject(api.rechargeHistory(context, "CARD-0000", null, null))
				.getJSONArray("transactions").length());

		api.deleteSavedCreditCard(context, "1111", api.getTokenInfo().getUsername());
		assertNull(api.getsavecarddetails(context));
		assertEquals("55.00", api.getAccountInformation(context).getStoredValueBalance().getBalance().toString());
	}

	@Test
	public void ssoTokensOpenTheMemberPage() throws Exception {
		PxAPI api = signIn("alice", "alice123");
		GuestAuthenticationFields fields = credentials(ALICE_CARD, "alice", null);
		assertNotNull(api.signInSSO(context, PROGRAM, fields, "mobile-app", "mobile-app-secret", "account_read user_read")
				.getRefreshToken());
		String token = api.ssoAccessToken(context, ALICE_CARD, "mobile-app", "mobile-app-secret");
		assertTrue(get(server.url() + "/portal?access_token=" + token + "&card=" + ALICE_CARD).contains("Welcome Alice"));
		assertTrue(get(server.url() + "/portal?access_token=bad&card=" + ALICE_CARD).startsWith("401"));
		try {
			api.ssoAccessToken(context, ALICE_CARD, "mobile-app", "wrong");
			fail();
		} catch (PxException e) {
			assertTrue(e.getMessage().startsWith("sso.invalid_client"));
		}
		try {
			api.signInSSO(context, PROGRAM, fields, "mobile-app", "mobile-app-secret", "payments_write");
			fail();
		} catch (PxInsufficientTokenScopeException expected) {
		}
	}

	@Test
	public void regionEventSendsTheRegionMessage() throws Exception {
		PxAPI api = signIn("sam.standin", "sam12345");
		GeoRegions region = api.getRegionDefinitions(context).getGeoRegions().get(0);
		assertEquals(200, region.getRadius(), 0);
		String event = api.regionEvent(context, "0", region.getCenter(), "tx-1", region, api.getCardNumber());
		assertTrue(event.startsWith("E"));
		JSONArray messages = api.getMyMessages(context, "sam.standin").getJSONArray("messages");
		assertEquals("Welcome to Market Street", messages.getJSONObject(messages.length() - 1).getString("subject"));
		try {
			api.regionEvent(context, "0", region.getCenter(), "tx-2", region, ALICE_CARD);
			fail();
		} catch (PxInsufficientTokenScopeException expected) {
		}
	}
}
