/*
 * Calls PxAPI directly, without screens, against one server replacement that starts before the
 * first test of the class and stops after the last. Accounts persist on that shared server between
 * tests, so tests that change an account use a guest of their own from newGuest, while read-only
 * checks sign in seeded accounts. Before each test the server preference is pointed at the
 * server's URL again, since Robolectric gives every test a fresh application.
 */
package com.jalvivio.client.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.server.PxServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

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
 * The public calls of PxAPI that no screen reaches, against the server replacement started in
 * this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PxAPITest {
	private static final String PROGRAM = "JV100";
	private static PxServer server;
	/**
	 * Static because the server keeps every account for the whole class: the counter gives each
	 * new guest a different username, guest1, guest2 and so on.
	 */
	private static int guests;
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 leaves the choice of a free port to the system; server.url() then gives the
		// address the tests use.
		server = PxServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void selectServer() {
		context = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the PxAPI built next already reads this server.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", server.url()).commit();
	}

	private PxAPI signIn(String username, String password) throws Exception {
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		fields.setUsername(username);
		fields.setPassword(password);
		PxAPI api = new PxAPI(context);
		api.signIn(context, PROGRAM, fields);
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

	@Test
	public void savedCardsAndTheDefaultIndex() throws Exception {
		// Both seeded accounts sign in on the same device: the second one's saved-card list also
		// holds the first one's card, in sign-in order, and the default index 1 points at the card
		// of the latest sign-in.
		signIn("alice", "alice123");
		PxAPI bob = signIn("bob", "bob123");
		assertEquals(Arrays.asList("6001000000000011", "6001000000000060"), bob.getSavedCards(context));
		assertTrue(bob.isCardSaved(context, "6001000000000011"));
		assertFalse(bob.isCardSaved(context, "6001000000000029"));
		assertEquals(1, bob.getDefaultCardIndex(context));
		assertEquals("6001000000000060", bob.getCardNumber());
	}

	@Test
	public void editExternalAccountsLinksASignInOfTheOwnAccountOnly() throws Exception {
		PxAPI guest = newGuest("linked@example.com");
		ExternalAccount link = new ExternalAccount();
		link.setIntegration("facebook");
		link.setAccountCode("555");
		// Links an external sign-in, integration plus account code, to the guest's own username;
		// signing in with those two values must then reach the same card.
		guest.editExternalAccounts(context, guest.getTokenInfo().getUsername(), PROGRAM, Arrays.asList(link));
		GuestAuthenticationFields facebook = new GuestAuthenticationFields();
		facebook.setExternalIdentifier("facebook");
		facebook.setExternalAccountCode("555");
		PxAPI viaFacebook = new PxAPI(context);
		viaFacebook.signIn(context, PROGRAM, facebook);
		assertEquals(guest.getCardNumber(), viaFacebook.getCardNumber());
		// Editing another username with this guest's token must be refused with an
		// insufficient-scope error.
		try {
			guest.editExternalAccounts(context, "alice", PROGRAM, Arrays.asList(link));
			fail();
		} catch (PxInsufficientTokenScopeException expected) {
		}
	}

	@Test
	public void autoRechargeHistoryAndDeletingTheSavedCard() throws Exception {
		PxAPI api = newGuest("payer@example.com");
		PaymentMethod card = new PaymentMethod();
		card.setCardholderName("Gina Payer");
		card.setCardNumber("4111 1111 1111 1111");
		card.setExpirationMonth(12);
		card.setExpirationYear(2099);
		card.setSecurityCode("123");
		card.setSaveCard(true);
		api.recharge(context, 20.0, card, new Address2());
		PaymentMethod savedCard = new PaymentMethod();
		savedCard.setSavedCardCode(api.getsavecarddetails(context).getSavedCardCode());
		// Auto recharge uses the card saved by the recharge above, named only by its saved-card
		// code. The balance reads 45.00 straight after enabling, and the history below holds a
		// second, AUTO_RECHARGE transaction, so enabling already recharged once.
		JSONObject auto = api.autoRechargeEnabled(context, 50.0, 25.0, savedCard, new Address());
		assertEquals("45.00", auto.getJSONObject("storedValueBalance").getString("balance"));
		assertFalse(api.autoRechargeDisable(context, false).getJSONObject("autoRecharge").getBoolean("enabled"));

		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// Today's range returns both transactions, the manual recharge first.
		JSONArray history = new JSONObject(api.rechargeHistory(context, null, today, today)).getJSONArray("transactions");
		assertEquals(2, history.length());
		assertEquals("AUTO_RECHARGE", history.getJSONObject(1).getString("type"));
		// With CARD-0000 as the first argument and no dates, no transaction is returned.
		assertEquals(0, new JSONObject(api.rechargeHistory(context, "CARD-0000", null, null))
				.getJSONArray("transactions").length());

		// The saved card is named by its last four digits; afterwards no saved card is left and
		// the stored value is still 45.00.
		api.deleteSavedCreditCard(context, "1111", api.getTokenInfo().getUsername());
		assertNull(api.getsavecarddetails(context));
		assertEquals("45.00", api.getAccountInformation(context).getStoredValueBalance().getBalance().toString());
	}
}
