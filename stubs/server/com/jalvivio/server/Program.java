/*
 * Stand-in for the loyalty-program server (with PxServer): the program's state and rules.
 */
package com.jalvivio.server;

import com.jalvivio.server.PxServer.ApiError;
import com.jalvivio.server.PxServer.Reply;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loyalty program in memory: card templates, stores, regions and SSO clients from the data
 * file, and the accounts (one per card) with their guest, balances, messages, referrals, saved card
 * and transactions, plus the tokens and check-ins it hands out. An account is registered when a
 * guest (user) is attached to it.
 */
public class Program {

	private static final String[] PROFILE_FIELDS = { "salutation", "firstName", "lastName", "email", "phone", "fax",
			"mobilePhone", "dateOfBirth", "anniversaryDate", "companyName", "address1", "address2", "city",
			"stateProvince", "postalCode", "country", "custom1", "custom2", "custom3", "custom4", "custom5", "custom6" };
	private static final String[] CREDENTIAL_FIELDS = { "username", "password", "passwordHintQuestion", "passwordHintAnswer" };
	private static final double EARTH_RADIUS_MILES = 3958.8;

	final JSONObject data;
	private final Map<String, JSONObject> mTemplates = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mStores = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mPostalCodes = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mRegions = new LinkedHashMap<String, JSONObject>();
	/** Accounts by printed card number. */
	private final Map<String, JSONObject> mAccounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mAccessTokens = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mRefreshTokens = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mSsoAccessTokens = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> mSsoRefreshTokens = new HashMap<String, JSONObject>();
	/** Running check-ins by card and location ("corp" for a check-in without a store). */
	private final Map<String, JSONObject> mCheckins = new HashMap<String, JSONObject>();
	/** Check-ins per card and day. */
	private final Map<String, Integer> mCheckinCounts = new HashMap<String, Integer>();
	private final Map<String, String> mVerifications = new HashMap<String, String>();
	private final Map<String, String> mReferralCodes = new HashMap<String, String>();
	/** Every e-mail the program sent, newest last: {to, subject, body}. */
	public final List<JSONObject> outbox = new ArrayList<JSONObject>();
	private final SecureRandom mRandom = new SecureRandom();
	private long mNextMessageId = 1;
	private long mNextTransactionId = 1;
	private long mNextEventId = 1;
	private long mNextCard = 1;

	public Program(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		for (JSONObject t : list(data.getJSONArray("cardTemplates"))) {
			mTemplates.put(t.getString("code"), t);
		}
		for (JSONObject s : list(data.getJSONArray("stores"))) {
			mStores.put(s.getString("code"), s);
		}
		for (JSONObject p : list(data.getJSONArray("postalCodes"))) {
			mPostalCodes.put(p.getString("postalCode"), p);
		}
		for (JSONObject r : list(data.getJSONArray("geoRegions"))) {
			mRegions.put(r.getString("code"), r);
		}
		for (JSONObject c : list(data.getJSONArray("cards"))) {
			newAccount(c.getString("printedCardNumber"), mTemplates.get(c.getString("template")));
		}
		for (JSONObject a : list(data.getJSONArray("accounts"))) {
			JSONObject account = mAccounts.get(a.getString("printedCardNumber"));
			for (Iterator<String> keys = a.keys(); keys.hasNext();) {
				String key = keys.next();
				if (key.equals("messages")) {
					for (JSONObject m : list(a.getJSONArray(key))) {
						account.getJSONArray("messages").put(new JSONObject(m.toString()).put("id", mNextMessageId++));
					}
				} else if (a.get(key) instanceof JSONObject && account.has(key)) {
					JSONObject value = a.getJSONObject(key);
					for (Iterator<String> sub = value.keys(); sub.hasNext();) {
						String name = sub.next();
						account.getJSONObject(key).put(name, value.get(name));
					}
				} else {
					account.put(key, a.get(key));
				}
			}
		}
	}

	// ---------------------------------------------------------------- sign-in and tokens

	public JSONObject signIn(JSONObject body) throws JSONException {
		String card = str(body, "printedCardNumber");
		String username = str(body, "username");
		String password = str(body, "password");
		String externalCode = str(body, "externalAccountCode");
		JSONObject account;
		if (card != null) {
			account = mAccounts.get(card);
			if (account == null) {
				throw noMatchingGuests();
			}
			if (isRegistered(account)) {
				if (username == null || password == null) {
					throw insufficientAuthInfo(username == null ? Arrays.asList("username", "password") : Arrays.asList("password"));
				}
				if (!checkPassword(account, username, password)) {
					throw noMatchingGuests();
				}
			}
		} else if (username != null) {
			if (password == null) {
				throw insufficientAuthInfo(Arrays.asList("password"));
			}
			account = byUsername(username);
			if (account == null || !checkPassword(account, username, password)) {
				throw noMatchingGuests();
			}
		} else if (externalCode != null) {
			account = byExternalAccount(str(body, "externalIdentifier"), externalCode);
			if (account == null) {
				throw noMatchingGuests();
			}
		} else {
			throw insufficientAuthInfo(Arrays.asList("username", "password"), Arrays.asList("printedCardNumber"));
		}
		String program = str(body, "program");
		if (program != null && !program.equals(account.getString("template"))) {
			throw new ApiError(400, "authentication.invalid_card_template", "The card does not belong to program " + program);
		}
		checkStatus(account);
		return session(account);
	}

	/**
	 * Signs in again with the refresh token of an earlier sign-in, for a saved card.
	 */
	public JSONObject refresh(JSONObject body) throws JSONException {
		JSONObject grant = mRefreshTokens.get(str(body, "refreshToken"));
		String card = str(body, "printedCardNumber");
		if (grant == null || (card != null && !card.equals(grant.getString("card")))) {
			throw invalidToken("The refresh token is not valid for this card");
		}
		JSONObject account = mAccounts.get(grant.getString("card"));
		checkStatus(account);
		return session(account, str(body, "refreshToken"));
	}

	/**
	 * The account of a bearer access token.
	 */
	public JSONObject authenticate(String accessToken) throws JSONException {
		JSONObject grant = accessToken == null ? null : mAccessTokens.get(accessToken);
		if (grant == null || grant.getLong("expires") < System.currentTimeMillis()) {
			throw invalidToken(grant == null ? "Missing or unknown access token" : "The access token has expired");
		}
		return mAccounts.get(grant.getString("card"));
	}

	private JSONObject session(JSONObject account) throws JSONException {
		String refreshToken = newToken();
		mRefreshTokens.put(refreshToken, new JSONObject().put("card", account.getString("printedCardNumber")));
		return session(account, refreshToken);
	}

	private JSONObject session(JSONObject account, String refreshToken) throws JSONException {
		long minutes = data.getJSONObject("program").getLong("accessTokenMinutes");
		String accessToken = newToken();
		mAccessTokens.put(accessToken, new JSONObject().put("card", account.getString("printedCardNumber"))
				.put("expires", System.currentTimeMillis() + minutes * 60000));
		JSONObject token = new JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken)
				.put("expiresIn", minutes * 60).putOpt("username", username(account))
				.put("printedCardNumber", account.getString("printedCardNumber"));
		return new JSONObject().put("token", token).put("account", accountInfo(account)).put("status", statusOf(account));
	}

	private void checkStatus(JSONObject account) throws JSONException {
		String status = account.getString("status");
		if (!status.equals("ACTIVE")) {
			ApiError e = new ApiError(403, "authentication.invalid_status", "The account is " + status.toLowerCase(Locale.US));
			e.status = new JSONObject().put("result", "INVALID_STATUS").put("accountStatus", status)
					.put("message", e.getMessage());
			throw e;
		}
	}

	/**
	 * The status of a successful account answer; the account status is its third pair.
	 */
	private JSONObject statusOf(JSONObject account) throws JSONException {
		return new JSONObject().put("result", "SUCCESS").put("code", "account.ok")
				.put("accountStatus", account.getString("status"))
				.put("message", isRegistered(account) ? "Registered guest" : "Unregistered card");
	}

	// ---------------------------------------------------------------- accounts and guests

	public JSONObject accountInformation(JSONObject account) throws JSONException {
		checkStatus(account);
		return new JSONObject().put("account", accountInfo(account)).put("status", statusOf(account));
	}

	public JSONObject createAndRegister(JSONObject body) throws JSONException {
		JSONObject template = mTemplates.get(str(body, "program"));
		if (template == null) {
			throw new ApiError(400, "register.invalid_card_template", "Unknown card template " + str(body, "program"));
		}
		JSONObject user = body.optJSONObject("user");
		JSONObject fields = body.optJSONObject("account");
		validate(template, null, user, fields, body.optJSONArray("uniqueFields"));
		String card;
		do {
			card = template.getString("cardPrefix") + String.format(Locale.US, "%010d", mNextCard++);
		} while (mAccounts.containsKey(card));
		JSONObject account = newAccount(card, template);
		attach(account, user, fields);
		return session(account);
	}

	public JSONObject register(JSONObject account, JSONObject body) throws JSONException {
		if (isRegistered(account)) {
			throw new ApiError(409, "register.already_registered", "This card is already registered");
		}
		JSONObject user = body.optJSONObject("user");
		JSONObject fields = body.optJSONObject("account");
		validate(mTemplates.get(account.getString("template")), null, user, fields, body.optJSONArray("uniqueFields"));
		attach(account, user, fields);
		return new JSONObject().put("account", accountInfo(account)).put("status", statusOf(account));
	}

	public JSONObject editAccount(JSONObject account, JSONObject body) throws JSONException {
		if (!isRegistered(account)) {
			throw new ApiError(400, "edit.not_registered", "Register the card before editing the account");
		}
		JSONObject user = body.optJSONObject("user") != null ? body.getJSONObject("user") : new JSONObject();
		JSONObject fields = body.optJSONObject("account");
		validate(mTemplates.get(account.getString("template")), account, user, fields, body.optJSONArray("uniqueFields"));
		JSONObject stored = account.getJSONObject("user");
		String oldEmail = stored.optString("email");
		for (String f : PROFILE_FIELDS) {
			stored.remove(f);
			stored.putOpt(f, str(user, f));
		}
		if (!user.isNull("optIn")) {
			stored.put("optIn", user.getBoolean("optIn"));
		}
		for (String f : CREDENTIAL_FIELDS) {
			if (str(user, f) != null) {
				stored.put(f, str(user, f));
			}
		}
		if (!stored.optString("email").equalsIgnoreCase(oldEmail)) {
			stored.put("emailVerified", false);
		}
		if (fields != null) {
			setAccountFields(account, fields);
		}
		return new JSONObject().put("account", accountInfo(account));
	}

	public JSONObject editExternalAccounts(JSONObject account, JSONObject body) throws JSONException {
		checkOwner(account, str(body, "account"));
		String program = str(body, "program");
		if (program != null && !program.equals(account.getString("template"))) {
			throw new ApiError(400, "external.invalid_card_template", "The account does not belong to program " + program);
		}
		JSONArray externals = body.optJSONArray("externalAccounts");
		account.getJSONObject("fields").put("externalAccounts", externals != null ? externals : new JSONArray());
		return new JSONObject().put("externalAccounts", account.getJSONObject("fields").getJSONArray("externalAccounts"));
	}

	public JSONObject userInformation(JSONObject account, String username) throws JSONException {
		checkOwner(account, username);
		JSONObject fields = new JSONObject(account.getJSONObject("user").toString());
		fields.remove("password");
		fields.remove("passwordHintAnswer");
		return new JSONObject().put("username", username(account)).put("fields", fields);
	}

	public JSONObject sendVerificationEmail(JSONObject account, String username, String baseUrl) throws JSONException {
		checkOwner(account, username);
		String email = str(account.getJSONObject("user"), "email");
		if (email == null) {
			throw new ApiError(400, "verification.no_email", "There is no e-mail address on the account");
		}
		String token = newToken();
		mVerifications.put(token, account.getString("printedCardNumber"));
		send(email, "Verify your e-mail address", "Open " + baseUrl + "/verify?token=" + token + " to verify " + email + ".");
		return new JSONObject().put("email", email);
	}

	public Reply verifyEmail(String token) throws JSONException {
		String card = token == null ? null : mVerifications.remove(token);
		if (card == null) {
			return Reply.page(404, "Link expired", "This verification link is not valid.");
		}
		JSONObject user = mAccounts.get(card).getJSONObject("user");
		user.put("emailVerified", true);
		return Reply.page(200, "E-mail verified", "Thank you, " + user.optString("email") + " is verified.");
	}

	public JSONObject resetPassword(JSONObject body) throws JSONException {
		String card = str(body, "printedCardNumber");
		String username = str(body, "username");
		String email = str(body, "email");
		if ((card != null ? 1 : 0) + (username != null ? 1 : 0) + (email != null ? 1 : 0) != 1) {
			throw new ApiError(400, "reset_password.invalid_argument", "Give exactly one of username, card number or e-mail");
		}
		JSONObject account;
		if (username != null) {
			account = byUsername(username);
			if (account == null) {
				throw new ApiError(404, "reset_password.invalid_user", "Could not load user");
			}
		} else if (card != null) {
			account = mAccounts.get(card);
			if (account == null || !isRegistered(account)) {
				throw new ApiError(404, "reset_password.invalid_card", "Could not load card");
			}
		} else {
			if (!isEmail(email)) {
				throw new ApiError(400, "reset_password.invalid_email_address", "Invalid e-mail address");
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : mAccounts.values()) {
				if (isRegistered(a) && email.equalsIgnoreCase(a.getJSONObject("user").optString("email"))) {
					found.add(a);
				}
			}
			if (found.isEmpty()) {
				throw new ApiError(404, "reset_password.non_matching_email", "No user found with the e-mail address");
			}
			if (found.size() > 1) {
				throw new ApiError(409, "reset_password.email_not_unique", "The e-mail address belongs to several users");
			}
			account = found.get(0);
		}
		JSONObject user = account.getJSONObject("user");
		String question = str(user, "passwordHintQuestion");
		String answer = str(body, "passwordHintAnswer");
		if (question != null && answer == null) {
			// No code: the message is the question the guest must answer.
			throw new ApiError(409, null, question).with("more_info", new JSONObject().put("passwordHintQuestion", question));
		}
		if (question != null && !answer.trim().equalsIgnoreCase(user.optString("passwordHintAnswer").trim())) {
			throw new ApiError(403, "reset_password.invalid_answer", "Invalid answer");
		}
		String to = str(user, "email");
		if (to == null) {
			throw new ApiError(400, "reset_password.no_email", "There is no e-mail address to send the password to");
		}
		String temporary = newToken().substring(0, 10);
		user.put("password", temporary);
		send(to, "Your temporary password", "Username: " + user.getString("username") + "\nTemporary password: " + temporary);
		return new JSONObject().put("email", to);
	}

	public JSONObject enrollmentConfig(String templateCode) throws JSONException {
		return new JSONObject().put("config", template(templateCode).getJSONArray("enrollment"));
	}

	public JSONObject paymentConfig(String templateCode) throws JSONException {
		return template(templateCode).getJSONObject("payment");
	}

	/**
	 * Checks the guest and account fields of an enrollment or edit (other: the account being
	 * edited, null when enrolling): uniqueness first, then every invalid value.
	 */
	private void validate(JSONObject template, JSONObject other, JSONObject user, JSONObject fields, JSONArray uniqueFields)
			throws JSONException {
		if (user == null) {
			user = new JSONObject();
		}
		List<String> unique = new ArrayList<String>(Arrays.asList("username"));
		for (int i = 0; uniqueFields != null && i < uniqueFields.length(); i++) {
			unique.add(uniqueFields.getString(i));
		}
		for (String f : unique) {
			String value = str(user, f);
			for (JSONObject a : mAccounts.values()) {
				if (value != null && a != other && isRegistered(a)
						&& value.equalsIgnoreCase(a.getJSONObject("user").optString(f))) {
					throw new ApiError(409, "uniqueness", "The " + f + " is already used by another guest").type("uniqueness")
							.with("field", f);
				}
			}
		}
		Map<String, String> errors = new LinkedHashMap<String, String>();
		if (other == null) {
			for (String f : new String[] { "username", "password" }) {
				if (str(user, f) == null) {
					errors.put(f, "is required");
				}
			}
		}
		if (str(user, "password") != null && user.getString("password").length() < 6) {
			errors.put("password", "must have at least 6 characters");
		}
		if (str(user, "email") != null && !isEmail(user.getString("email"))) {
			errors.put("email", "is not a valid e-mail address");
		}
		for (String f : new String[] { "dateOfBirth", "anniversaryDate" }) {
			if (str(user, f) != null && !user.getString(f).matches("\\d{4}-\\d{2}-\\d{2}")) {
				errors.put(f, "is not a date (yyyy-MM-dd)");
			}
		}
		for (JSONObject q : list(template.getJSONArray("enrollment"))) {
			String value = str(user, q.getString("field"));
			if (value != null && q.getString("type").equals("entry") && q.optInt("maxLength") > 0
					&& value.length() > q.getInt("maxLength")) {
				errors.put(q.getString("field"), "is longer than " + q.getInt("maxLength") + " characters");
			}
			if (value != null && q.getString("type").equals("selection") && find(q.getJSONArray("values"), "code", value) == null) {
				errors.put(q.getString("field"), "is not one of the choices");
			}
		}
		String store = fields == null ? null : favoriteStoreCode(fields);
		if (store != null && !mStores.containsKey(store)) {
			errors.put("favoriteStore", "is not a store of the program");
		}
		if (!errors.isEmpty()) {
			throw new ApiError(400, "invalid_inputs", "Some values are not valid: " + errors.keySet()).type("invalid_inputs")
					.with("errorsByField", new JSONObject(errors));
		}
	}

	private void attach(JSONObject account, JSONObject user, JSONObject fields) throws JSONException {
		JSONObject stored = new JSONObject();
		for (String f : PROFILE_FIELDS) {
			stored.putOpt(f, str(user, f));
		}
		for (String f : CREDENTIAL_FIELDS) {
			stored.putOpt(f, str(user, f));
		}
		stored.put("optIn", user.optBoolean("optIn"));
		stored.put("emailVerified", false);
		account.put("user", stored);
		if (fields != null) {
			setAccountFields(account, fields);
		}
	}

	private void setAccountFields(JSONObject account, JSONObject fields) throws JSONException {
		JSONObject stored = account.getJSONObject("fields");
		if (fields.has("customerNumber")) {
			stored.remove("customerNumber");
			stored.putOpt("customerNumber", str(fields, "customerNumber"));
		}
		String store = favoriteStoreCode(fields);
		stored.remove("favoriteStore");
		if (store != null) {
			stored.put("favoriteStore", new JSONObject().put("code", store));
		}
		if (fields.optJSONArray("externalAccounts") != null) {
			stored.put("externalAccounts", fields.getJSONArray("externalAccounts"));
		}
	}

	private static String favoriteStoreCode(JSONObject fields) {
		JSONObject store = fields.optJSONObject("favoriteStore");
		return store != null ? str(store, "code") : str(fields, "favoriteStore");
	}

	// ---------------------------------------------------------------- stores, check-ins, regions

	/**
	 * Stores of a group (all stores when no group is given) within range of a position or a
	 * postal code, nearest first.
	 */
	public JSONObject nearby(Map<String, String> q) throws JSONException {
		double lat, lon;
		if (q.containsKey("postalCode")) {
			JSONObject place = mPostalCodes.get(q.get("postalCode").trim());
			if (place == null) {
				throw new ApiError(400, "stores.invalid_postal_code", "Invalid or unknown postal code " + q.get("postalCode").trim());
			}
			lat = place.getDouble("latitude");
			lon = place.getDouble("longitude");
		} else {
			lat = Double.parseDouble(q.get("latitude"));
			lon = Double.parseDouble(q.get("longitude"));
		}
		double range = q.containsKey("range") ? Double.parseDouble(q.get("range")) : 0;
		if (range <= 0) {
			range = data.getJSONObject("program").getDouble("defaultRange");
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject s : storesOf(q.get("storeGroup"))) {
			double d = distance(lat, lon, s.getDouble("latitude"), s.getDouble("longitude"));
			if (d <= range) {
				found.add(new JSONObject(s.toString()).put("distance", Math.round(d * 100) / 100.0));
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
			}
		});
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : found.size();
		return new JSONObject().put("stores", new JSONArray(found.subList(0, Math.min(count, found.size()))));
	}

	public JSONObject storesByGroup(String group) throws JSONException {
		return new JSONObject().put("stores", new JSONArray(storesOf(group)));
	}

	private List<JSONObject> storesOf(String group) throws JSONException {
		if (group != null && !contains(data.getJSONArray("storeGroups"), group)) {
			throw new ApiError(400, "stores.invalid_store_group", "Unknown store group " + group);
		}
		List<JSONObject> stores = new ArrayList<JSONObject>();
		for (JSONObject s : mStores.values()) {
			if (group == null || contains(s.getJSONArray("groups"), group)) {
				stores.add(s);
			}
		}
		return stores;
	}

	/**
	 * Checks the card in at a store (or at the corporate location when storeCode is null) and hands
	 * out a short card number that expires after the template's check-in minutes.
	 */
	public JSONObject checkIn(JSONObject account, String storeCode) throws JSONException {
		if (storeCode != null && !mStores.containsKey(storeCode)) {
			throw new ApiError(404, "checkin.invalid_store", "Unknown store " + storeCode);
		}
		String card = account.getString("printedCardNumber");
		JSONObject template = mTemplates.get(account.getString("template"));
		String key = card + "|" + (storeCode == null ? "corp" : storeCode);
		long now = System.currentTimeMillis();
		JSONObject running = mCheckins.get(key);
		if (running != null && running.getLong("expires") > now) {
			throw new ApiError(409, "checkin.already_checked_in", "Already checked in here").type("already_checked_in")
					.with("shortCardNumber", running.getString("shortCardNumber"))
					.with("expirationTime", checkinTime(running.getLong("expires")));
		}
		String dayKey = card + "|" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
		int count = mCheckinCounts.containsKey(dayKey) ? mCheckinCounts.get(dayKey) : 0;
		if (count >= template.getInt("checkinsPerDay")) {
			throw new ApiError(409, "checkin.limit_reached", "Already checked in " + count + " times today")
					.type("already_checked_in");
		}
		String shortNumber;
		do {
			shortNumber = String.format(Locale.US, "%05d", mRandom.nextInt(100000));
		} while (shortNumberInUse(shortNumber, now));
		long expires = now + template.getLong("checkinMinutes") * 60000;
		mCheckins.put(key, new JSONObject().put("shortCardNumber", shortNumber).put("expires", expires));
		mCheckinCounts.put(dayKey, count + 1);
		return new JSONObject().put("shortCardNumber", shortNumber).put("expirationTime", checkinTime(expires))
				.put("printedCardNumber", card).putOpt("storeCode", storeCode);
	}

	private boolean shortNumberInUse(String shortNumber, long now) throws JSONException {
		for (JSONObject c : mCheckins.values()) {
			if (c.getString("shortCardNumber").equals(shortNumber) && c.getLong("expires") > now) {
				return true;
			}
		}
		return false;
	}

	public JSONObject regions() throws JSONException {
		JSONArray regions = new JSONArray();
		for (JSONObject r : mRegions.values()) {
			regions.put(new JSONObject().put("code", r.get("code")).put("name", r.get("name")).put("center", r.get("center"))
					.put("radius", r.get("radius")));
		}
		return new JSONObject().put("geoRegions", regions);
	}

	/**
	 * Records that the guest entered a region and sends the region's message to the guest.
	 */
	public JSONObject regionEvent(JSONObject account, JSONObject body) throws JSONException {
		checkOwner(account, str(body, "accountId"));
		JSONObject region = body.optJSONObject("region");
		JSONObject known = region == null ? null : mRegions.get(str(region, "code"));
		if (known == null) {
			throw new ApiError(404, "region.invalid_region", "Unknown region");
		}
		String id = "E" + mNextEventId++;
		account.getJSONArray("regionEvents").put(new JSONObject().put("eventId", id).put("region", known.getString("code"))
				.put("time", now()).putOpt("transactionAmount", str(body, "transactionAmount"))
				.putOpt("transactionId", str(body, "transactionId")).putOpt("coordinates", body.optJSONObject("coordinates")));
		JSONObject message = known.getJSONObject("message");
		addMessage(account, message.getString("subject"), message.getString("body"));
		return new JSONObject().put("eventId", id).put("region", known.getString("code"));
	}

	// ---------------------------------------------------------------- messages and referrals

	public JSONObject messages(JSONObject account, String username) throws JSONException {
		checkOwner(account, username);
		return new JSONObject().put("messages", account.getJSONArray("messages"));
	}

	public JSONObject deleteMessage(JSONObject account, String username, long id) throws JSONException {
		checkOwner(account, username);
		JSONArray messages = account.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			if (messages.getJSONObject(i).getLong("id") == id) {
				messages.remove(i);
				return new JSONObject().put("deleted", id).put("remaining", messages.length());
			}
		}
		throw new ApiError(404, "messages.invalid_message", "No message " + id);
	}

	private void addMessage(JSONObject account, String subject, String body) throws JSONException {
		account.getJSONArray("messages").put(new JSONObject().put("id", mNextMessageId++).put("subject", subject)
				.put("body", body).put("sentDate", now()));
	}

	public JSONObject referral(JSONObject account, String baseUrl) throws JSONException {
		return new JSONObject().put("url", baseUrl + "/referral/" + referralCode(account)).put("code", referralCode(account));
	}

	public JSONObject addReferral(JSONObject account, JSONObject body, String baseUrl) throws JSONException {
		checkOwner(account, str(body, "username"));
		String program = str(body, "program");
		if (program != null && !program.equals(account.getString("template"))) {
			throw new ApiError(400, "referral.invalid_card_template", "The account does not belong to program " + program);
		}
		JSONArray emails = body.optJSONArray("emails");
		if (emails == null || emails.length() == 0) {
			throw new ApiError(400, "invalid_inputs", "No e-mail address given").type("invalid_inputs")
					.with("errorsByField", new JSONObject().put("emails", "at least one address is required"));
		}
		for (int i = 0; i < emails.length(); i++) {
			if (!isEmail(emails.getString(i))) {
				throw new ApiError(400, "invalid_inputs", "Invalid e-mail address " + emails.getString(i)).type("invalid_inputs")
						.with("errorsByField", new JSONObject().put("emails", emails.getString(i) + " is not a valid address"));
			}
		}
		String url = baseUrl + "/referral/" + referralCode(account);
		String from = account.getJSONObject("user").optString("firstName", username(account));
		String text = str(body, "message") != null ? str(body, "message") : "Join me at " + data.getJSONObject("program").getString("name");
		for (int i = 0; i < emails.length(); i++) {
			send(emails.getString(i), from + " invited you to " + data.getJSONObject("program").getString("name"), text + "\n" + url);
			account.getJSONArray("referrals").put(new JSONObject().put("email", emails.getString(i)).put("sentDate", now()));
		}
		return new JSONObject().put("sent", emails.length()).put("emails", emails).put("url", url);
	}

	public Reply referralPage(String code) throws JSONException {
		String card = mReferralCodes.get(code);
		if (card == null) {
			return Reply.page(404, "Invitation not found", "This invitation link is not valid.");
		}
		JSONObject user = mAccounts.get(card).getJSONObject("user");
		String program = data.getJSONObject("program").getString("name");
		return Reply.page(200, program, user.optString("firstName", "A member") + " invited you to " + program
				+ ". Get the app and create an account to start earning points. Invitation code: " + code);
	}

	private String referralCode(JSONObject account) throws JSONException {
		if (!account.has("referralCode")) {
			String code = newToken().substring(0, 8);
			account.put("referralCode", code);
			mReferralCodes.put(code, account.getString("printedCardNumber"));
		}
		return account.getString("referralCode");
	}

	// ---------------------------------------------------------------- payments

	/**
	 * Recharges the stored value with a new card (saved when asked) or the saved card.
	 */
	public JSONObject recharge(JSONObject account, JSONObject body, String kind) throws JSONException {
		JSONObject payment = mTemplates.get(account.getString("template")).getJSONObject("payment");
		BigDecimal amount = body.isNull("amount") ? null : new BigDecimal(body.getString("amount"));
		if (amount == null || amount.doubleValue() < payment.getDouble("minimumAmount")
				|| amount.doubleValue() > payment.getDouble("maximumAmount")) {
			throw invalidInputs("amount", "must be between " + payment.get("minimumAmount") + " and " + payment.get("maximumAmount"));
		}
		JSONObject card = paymentCard(account, body.optJSONObject("paymentMethod"), false);
		return new JSONObject(charge(account, amount, card, kind).toString()).putOpt("savedCardCode", str(card, "savedCardCode"))
				.put("storedValueBalance", account.getJSONObject("balances").getJSONObject("storedValueBalance"));
	}

	public JSONObject savedCard(JSONObject account) throws JSONException {
		return new JSONObject().putOpt("savedCard", account.optJSONObject("savedCard"));
	}

	public JSONObject deleteSavedCard(JSONObject account, String number, String accountId) throws JSONException {
		checkOwner(account, accountId);
		JSONObject saved = account.optJSONObject("savedCard");
		if (saved == null || !(number.equals(saved.getString("savedCardCode")) || number.equals(saved.getString("lastFour")))) {
			throw new ApiError(404, "payment.invalid_saved_card", "No saved card " + number);
		}
		account.remove("savedCard");
		JSONObject auto = account.optJSONObject("autoRecharge");
		if (auto != null && auto.getString("savedCardCode").equals(saved.getString("savedCardCode"))) {
			auto.put("enabled", false);
		}
		return new JSONObject().put("deleted", saved.getString("savedCardCode"));
	}

	/**
	 * Sets up automatic recharges of amount whenever the stored value is below the threshold,
	 * paid with the saved card (a new card is saved for it), and runs one at once if it already is.
	 */
	public JSONObject enableAutoRecharge(JSONObject account, JSONObject body) throws JSONException {
		JSONObject payment = mTemplates.get(account.getString("template")).getJSONObject("payment");
		double threshold = body.optDouble("threshold", -1);
		double amount = body.optDouble("amount", -1);
		if (threshold < 0) {
			throw invalidInputs("threshold", "must be zero or more");
		}
		if (amount < payment.getDouble("minimumAmount") || amount > payment.getDouble("maximumAmount")) {
			throw invalidInputs("amount", "must be between " + payment.get("minimumAmount") + " and " + payment.get("maximumAmount"));
		}
		JSONObject card = paymentCard(account, body.optJSONObject("paymentMethod"), true);
		JSONObject auto = new JSONObject().put("enabled", true).put("threshold", threshold).put("amount", amount)
				.put("savedCardCode", card.getString("savedCardCode")).putOpt("billingAddress", body.optJSONObject("billingAddress"));
		account.put("autoRecharge", auto);
		JSONObject reply = new JSONObject().put("autoRecharge", auto);
		BigDecimal balance = new BigDecimal(account.getJSONObject("balances").getJSONObject("storedValueBalance").getString("balance"));
		if (balance.doubleValue() < threshold) {
			reply.put("transaction", charge(account, BigDecimal.valueOf(amount), card, "AUTO_RECHARGE"));
		}
		return reply.put("storedValueBalance", account.getJSONObject("balances").getJSONObject("storedValueBalance"));
	}

	public JSONObject setAutoRecharge(JSONObject account, boolean enabled) throws JSONException {
		JSONObject auto = account.optJSONObject("autoRecharge");
		if (auto == null || (enabled && account.optJSONObject("savedCard") == null)) {
			throw new ApiError(400, "payment.no_auto_recharge", "Automatic recharge is not set up");
		}
		auto.put("enabled", enabled);
		return new JSONObject().put("autoRecharge", auto);
	}

	/**
	 * The transactions paid with paymentId (all when absent) between two dates (yyyy-MM-dd).
	 */
	public JSONObject history(JSONObject account, Map<String, String> q) throws JSONException {
		String start = q.get("startDate");
		String end = q.get("endDate");
		for (String d : new String[] { start, end }) {
			if (d != null && !d.matches("\\d{4}-\\d{2}-\\d{2}")) {
				throw new ApiError(400, "payment.invalid_date", "Dates are written yyyy-MM-dd, not " + d);
			}
		}
		JSONArray found = new JSONArray();
		for (JSONObject t : list(account.getJSONArray("transactions"))) {
			String day = t.getString("date").substring(0, 10);
			if ((q.get("paymentId") == null || q.get("paymentId").equals(t.getString("paymentId")))
					&& (start == null || day.compareTo(start) >= 0) && (end == null || day.compareTo(end) <= 0)) {
				found.put(t);
			}
		}
		return new JSONObject().put("transactions", found);
	}

	/**
	 * The card a payment method names: the saved card, or a new card checked and saved when asked
	 * (or when save is set).
	 */
	private JSONObject paymentCard(JSONObject account, JSONObject method, boolean save) throws JSONException {
		if (method == null) {
			throw invalidInputs("paymentMethod", "is required");
		}
		JSONObject saved = account.optJSONObject("savedCard");
		if (str(method, "savedCardCode") != null) {
			if (saved == null || !saved.getString("savedCardCode").equals(str(method, "savedCardCode"))) {
				throw invalidInputs("savedCardCode", "is not a saved card of this account");
			}
			return saved;
		}
		JSONArray accepted = mTemplates.get(account.getString("template")).getJSONObject("payment").getJSONArray("cardTypes");
		String number = str(method, "cardNumber") == null ? "" : method.getString("cardNumber").replaceAll("[ -]", "");
		String type = cardType(number);
		Map<String, String> errors = new LinkedHashMap<String, String>();
		if (!luhn(number)) {
			errors.put("cardNumber", "is not a valid card number");
		} else if (!contains(accepted, type)) {
			errors.put("cardNumber", "is a card type the program does not accept");
		}
		int month = method.optInt("expirationMonth");
		int year = method.optInt("expirationYear");
		String today = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
		if (month < 1 || month > 12 || String.format(Locale.US, "%04d%02d", year, month).compareTo(today) < 0) {
			errors.put("expirationMonth", "the card has expired or the date is not valid");
		}
		if (str(method, "securityCode") == null || !method.getString("securityCode").matches("\\d{3,4}")) {
			errors.put("securityCode", "must have 3 or 4 digits");
		}
		if (str(method, "cardholderName") == null) {
			errors.put("cardholderName", "is required");
		}
		if (!errors.isEmpty()) {
			throw new ApiError(400, "invalid_inputs", "The card was declined: " + errors.keySet()).type("invalid_inputs")
					.with("errorsByField", new JSONObject(errors));
		}
		JSONObject card = new JSONObject().put("cardholderName", method.getString("cardholderName")).put("cardType", type)
				.put("lastFour", number.substring(number.length() - 4)).put("expirationMonth", month).put("expirationYear", year);
		if (save || method.optBoolean("saveCard")) {
			card.put("savedCardCode", "SC" + newToken().substring(0, 8).toUpperCase(Locale.US));
			account.put("savedCard", card);
		}
		return card;
	}

	/**
	 * Adds the amount to the stored-value balance and records a transaction, but no money is taken
	 * from the card; the real server charges the card for a recharge.
	 */
	private JSONObject charge(JSONObject account, BigDecimal amount, JSONObject card, String kind) throws JSONException {
		JSONObject stored = account.getJSONObject("balances").getJSONObject("storedValueBalance");
		BigDecimal balance = new BigDecimal(stored.getString("balance")).add(amount).setScale(2, RoundingMode.HALF_UP);
		stored.put("balance", balance.toPlainString());
		String paymentId = card.has("savedCardCode") ? card.getString("savedCardCode") : "CARD-" + card.getString("lastFour");
		JSONObject transaction = new JSONObject().put("transactionId", "T" + mNextTransactionId++).put("date", now())
				.put("type", kind).put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString())
				.put("paymentId", paymentId).put("cardType", card.getString("cardType")).put("lastFour", card.getString("lastFour"))
				.put("balanceAfter", balance.toPlainString());
		account.getJSONArray("transactions").put(transaction);
		return transaction;
	}

	private static String cardType(String number) {
		if (number.startsWith("4")) return "VISA";
		if (number.matches("5[1-5].*")) return "MASTERCARD";
		if (number.matches("3[47].*")) return "AMEX";
		if (number.startsWith("6")) return "DISCOVER";
		return "UNKNOWN";
	}

	private static boolean luhn(String number) {
		if (!number.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	// ---------------------------------------------------------------- single sign-on

	/**
	 * Issues SSO tokens to a registered client: a refresh token for the guest (by username and
	 * password, or by the guest's access token), or an access token for a refresh token.
	 */
	public JSONObject ssoToken(JSONObject body, String bearer) throws JSONException {
		JSONObject client = null;
		for (JSONObject c : list(data.getJSONArray("ssoClients"))) {
			if (c.getString("clientId").equals(str(body, "clientId")) && c.getString("clientSecret").equals(str(body, "clientSecret"))) {
				client = c;
			}
		}
		if (client == null) {
			throw new ApiError(401, "sso.invalid_client", "Unknown client or wrong client secret");
		}
		long now = System.currentTimeMillis();
		if ("refresh_token".equals(str(body, "grantType"))) {
			JSONObject grant = mSsoRefreshTokens.get(str(body, "refreshToken"));
			if (grant == null || !grant.getString("clientId").equals(client.getString("clientId"))) {
				throw invalidToken("The SSO refresh token is not valid");
			}
			checkStatus(mAccounts.get(grant.getString("card")));
			String access = newToken();
			mSsoAccessTokens.put(access, new JSONObject(grant.toString()).put("expires", now + 3600000));
			return new JSONObject().put("accessToken", access).put("expiresIn", 3600).put("scope", grant.getString("scope"));
		}
		JSONObject account;
		if (str(body, "username") != null && str(body, "password") != null) {
			account = byUsername(str(body, "username"));
			if (account == null || !checkPassword(account, str(body, "username"), str(body, "password"))) {
				throw noMatchingGuests();
			}
		} else if (bearer != null) {
			account = authenticate(bearer);
		} else {
			throw insufficientAuthInfo(Arrays.asList("username", "password"));
		}
		String card = str(body, "printedCardNumber");
		if (card != null && !card.equals(account.getString("printedCardNumber"))) {
			throw new ApiError(403, "sso.card_mismatch", "The card does not belong to the guest");
		}
		String program = str(body, "program");
		if (program != null && !program.equals(account.getString("template"))) {
			throw new ApiError(400, "sso.invalid_card_template", "The account does not belong to program " + program);
		}
		String scope = str(body, "scope") != null ? str(body, "scope") : "";
		for (String s : scope.split(" ")) {
			if (s.length() > 0 && !contains(client.getJSONArray("scopes"), s)) {
				throw new ApiError(403, "sso.invalid_scope", "The client may not ask for scope " + s).type("insufficient_scope");
			}
		}
		checkStatus(account);
		JSONObject grant = new JSONObject().put("card", account.getString("printedCardNumber"))
				.put("clientId", client.getString("clientId")).put("scope", scope);
		String refresh = newToken();
		String access = newToken();
		mSsoRefreshTokens.put(refresh, grant);
		mSsoAccessTokens.put(access, new JSONObject(grant.toString()).put("expires", now + 3600000));
		return new JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", 3600)
				.put("scope", scope).putOpt("username", username(account)).put("printedCardNumber", account.getString("printedCardNumber"));
	}

	/**
	 * The member page the embedded browser opens with an SSO access token.
	 */
	public Reply portal(String accessToken, String card) throws JSONException {
		JSONObject grant = accessToken == null ? null : mSsoAccessTokens.get(accessToken);
		if (grant == null || grant.getLong("expires") < System.currentTimeMillis()
				|| (card != null && !card.equals(grant.getString("card")))) {
			return Reply.page(401, "Please sign in", "Your session is not valid. Sign in to the app again.");
		}
		JSONObject account = mAccounts.get(grant.getString("card"));
		JSONObject user = account.optJSONObject("user");
		return Reply.page(200, data.getJSONObject("program").getString("name"), "Welcome "
				+ (user != null ? user.optString("firstName") : "") + ". Card " + account.getString("printedCardNumber")
				+ ", stored value " + account.getJSONObject("balances").getJSONObject("storedValueBalance").getString("balance") + ".");
	}

	// ---------------------------------------------------------------- helpers

	private JSONObject newAccount(String card, JSONObject template) throws JSONException {
		JSONObject account = new JSONObject().put("printedCardNumber", card).put("template", template.getString("code"))
				.put("status", "ACTIVE").put("tierLabel", template.getString("tierLabel"))
				.put("fields", new JSONObject().put("externalAccounts", new JSONArray()))
				.put("balances", new JSONObject(template.getJSONObject("balances").toString())).put("messages", new JSONArray())
				.put("referrals", new JSONArray()).put("transactions", new JSONArray()).put("regionEvents", new JSONArray());
		mAccounts.put(card, account);
		return account;
	}

	private JSONObject accountInfo(JSONObject account) throws JSONException {
		JSONObject balances = account.getJSONObject("balances");
		return new JSONObject().putOpt("username", username(account)).put("printedCardNumber", account.getString("printedCardNumber"))
				.put("registered", isRegistered(account)).put("status", account.getString("status"))
				.put("tierLabel", account.getString("tierLabel")).put("fields", account.getJSONObject("fields"))
				.putOpt("storedValueBalance", balances.optJSONObject("storedValueBalance"))
				.putOpt("chargeBalance", balances.optJSONObject("chargeBalance"))
				.put("rewardBalances", balances.getJSONArray("rewardBalances")).put("pointBalances", balances.getJSONArray("pointBalances"));
	}

	private JSONObject template(String code) throws JSONException {
		JSONObject template = code == null ? null : mTemplates.get(code);
		if (template == null) {
			throw new ApiError(404, "program.invalid_card_template", "Unknown card template " + code);
		}
		return template;
	}

	private static boolean isRegistered(JSONObject account) {
		return account.optJSONObject("user") != null;
	}

	private static String username(JSONObject account) throws JSONException {
		return isRegistered(account) ? account.getJSONObject("user").getString("username") : null;
	}

	private JSONObject byUsername(String username) throws JSONException {
		for (JSONObject a : mAccounts.values()) {
			if (isRegistered(a) && username(a).equalsIgnoreCase(username)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject byExternalAccount(String integration, String code) throws JSONException {
		for (JSONObject a : mAccounts.values()) {
			for (JSONObject e : list(a.getJSONObject("fields").getJSONArray("externalAccounts"))) {
				if (code.equals(e.optString("accountCode")) && e.optString("integration").equalsIgnoreCase(integration)) {
					return a;
				}
			}
		}
		return null;
	}

	private static boolean checkPassword(JSONObject account, String username, String password) throws JSONException {
		return username(account).equalsIgnoreCase(username) && account.getJSONObject("user").getString("password").equals(password);
	}

	/**
	 * Requests naming an account (by username or card number) may only reach the token's account.
	 */
	private static void checkOwner(JSONObject account, String id) throws JSONException {
		if (id == null || !(id.equals(account.getString("printedCardNumber")) || id.equalsIgnoreCase(username(account) + ""))) {
			throw new ApiError(403, "insufficient_scope", "The access token does not grant access to " + id).type("insufficient_scope");
		}
	}

	/**
	 * Records the e-mail in outbox and prints it to standard output, so nothing reaches the
	 * address; the real server sends these e-mails to their recipients.
	 */
	private void send(String to, String subject, String body) throws JSONException {
		JSONObject mail = new JSONObject().put("to", to).put("subject", subject).put("body", body);
		outbox.add(mail);
		System.out.println("mail " + mail);
	}

	private static ApiError noMatchingGuests() {
		return new ApiError(404, "authentication.no_matching_guests", "No matching guests found");
	}

	private static ApiError invalidToken(String message) {
		return new ApiError(401, "invalid_token", message).type("invalid_token");
	}

	private static ApiError invalidInputs(String field, String error) throws JSONException {
		return new ApiError(400, "invalid_inputs", "The " + field + " " + error).type("invalid_inputs")
				.with("errorsByField", new JSONObject().put(field, error));
	}

	@SafeVarargs
	private static ApiError insufficientAuthInfo(List<String>... methods) throws JSONException {
		JSONArray array = new JSONArray();
		for (List<String> m : methods) {
			array.put(new JSONObject().put("requiredFields", new JSONArray(m)));
		}
		return new ApiError(401, "authentication.insufficient_auth_info", "More credentials are needed to sign in")
				.type("insufficient_auth_info").with("authenticationMethods", array);
	}

	private String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 26; i++) {
			token.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(mRandom.nextInt(36)));
		}
		return token.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String checkinTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(time));
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/**
	 * The text of a key, or null when absent, null or blank.
	 */
	static String str(JSONObject jo, String key) {
		if (jo == null || jo.isNull(key)) {
			return null;
		}
		String s = jo.optString(key);
		return s.trim().length() == 0 ? null : s;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (JSONObject o : list(array)) {
			if (value.equals(o.optString(key))) {
				return o;
			}
		}
		return null;
	}

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			l.add(array.getJSONObject(i));
		}
		return l;
	}
}
