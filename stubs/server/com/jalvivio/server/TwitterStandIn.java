/*
 * Stand-in for the Twitter server that twitter4j 4.0.7 talks to (pointed here by
 * stubs/resources/twitter4j.properties): OAuth 1.0a request token, an authenticate page that
 * signs the stand-in Twitter user in and redirects to the callback with a verifier, access token,
 * users/show and statuses/update. Signatures are not checked; tokens must be ones it issued.
 */
package com.jalvivio.server;

import com.jalvivio.server.PxServer.Reply;
import com.jalvivio.server.PxServer.Request;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Twitter endpoints under /twitter: the OAuth dance for the one stand-in user of the data
 * file, reading that user and posting statuses as that user.
 */
public class TwitterStandIn {

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final JSONObject mUser;
	/** Request tokens: secret, consumer key, callback and (once authenticated) verifier. */
	private final Map<String, JSONObject> mRequestTokens = new HashMap<String, JSONObject>();
	/** Access tokens: secret and consumer key. */
	private final Map<String, JSONObject> mAccessTokens = new HashMap<String, JSONObject>();
	/** Posted statuses, newest last. */
	public final List<JSONObject> statuses = new ArrayList<JSONObject>();
	private final SecureRandom mRandom = new SecureRandom();
	private long mNextStatusId = 1;

	public TwitterStandIn(JSONObject twitter) throws JSONException {
		mUser = twitter.getJSONObject("user");
	}

	public Object handle(Request r) throws JSONException {
		Map<String, String> oauth = oauthParams(r.authorization);
		for (Map.Entry<String, String> p : r.form.entrySet()) {
			if (p.getKey().startsWith("oauth_")) {
				oauth.put(p.getKey(), p.getValue());
			}
		}
		String consumerKey = oauth.get("oauth_consumer_key");
		if (r.is("GET", "/twitter/oauth/authenticate")) {
			return authenticate(r.query.get("oauth_token"));
		}
		if (consumerKey == null || consumerKey.length() == 0) {
			return error(401, 32, "Could not authenticate you.");
		}
		if (r.is("POST", "/twitter/oauth/request_token")) {
			String token = newToken();
			String secret = newToken();
			mRequestTokens.put(token, new JSONObject().put("secret", secret).put("consumerKey", consumerKey)
					.put("callback", oauth.get("oauth_callback")));
			return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
		if (r.is("POST", "/twitter/oauth/access_token")) {
			JSONObject request = mRequestTokens.get(oauth.get("oauth_token"));
			if (request == null || !request.has("verifier") || !request.getString("verifier").equals(oauth.get("oauth_verifier"))
					|| !request.getString("consumerKey").equals(consumerKey)) {
				return new Reply(401, "text/plain", "Invalid request token or verifier.");
			}
			mRequestTokens.remove(oauth.get("oauth_token"));
			String token = mUser.getLong("id") + "-" + newToken();
			String secret = newToken();
			mAccessTokens.put(token, new JSONObject().put("secret", secret).put("consumerKey", consumerKey));
			return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + mUser.getLong("id")
					+ "&screen_name=" + mUser.getString("screen_name"));
		}
		JSONObject access = mAccessTokens.get(oauth.get("oauth_token"));
		if (access == null || !access.getString("consumerKey").equals(consumerKey)) {
			return error(401, 89, "Invalid or expired token.");
		}
		if (r.is("GET", "/twitter/1.1/users/show.json")) {
			if (!String.valueOf(mUser.getLong("id")).equals(r.query.get("user_id"))) {
				return error(404, 50, "User not found.");
			}
			return user();
		}
		if (r.is("POST", "/twitter/1.1/statuses/update.json")) {
			String text = r.form.get("status");
			if (text == null || text.trim().length() == 0) {
				return error(403, 170, "Missing required parameter: status.");
			}
			long id = mNextStatusId++;
			JSONObject status = new JSONObject().put("created_at", twitterDate(new Date())).put("id", id)
					.put("id_str", String.valueOf(id)).put("text", text).put("truncated", false).put("favorited", false)
					.put("retweeted", false).put("retweet_count", 0).put("favorite_count", 0).put("user", user());
			statuses.add(status);
			return status;
		}
		return error(404, 34, "Sorry, that page does not exist.");
	}

	/**
	 * The authenticate page: the stand-in user is signed in at Twitter already, so it grants the
	 * request token at once and redirects to the callback with the verifier.
	 */
	private Reply authenticate(String token) throws JSONException {
		JSONObject request = token == null ? null : mRequestTokens.get(token);
		if (request == null) {
			return Reply.page(401, "Twitter", "This authorization request is not valid any more.");
		}
		String verifier = newToken();
		request.put("verifier", verifier);
		String callback = request.getString("callback");
		Reply reply = Reply.page(302, "Twitter", "Signed in as @" + mUser.getString("screen_name") + ".");
		reply.headers.put("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
				+ "&oauth_verifier=" + verifier);
		return reply;
	}

	private JSONObject user() throws JSONException {
		return new JSONObject().put("id", mUser.getLong("id")).put("id_str", String.valueOf(mUser.getLong("id")))
				.put("name", mUser.getString("name")).put("screen_name", mUser.getString("screen_name"))
				.put("created_at", twitterDate(new Date(0))).put("statuses_count", statuses.size());
	}

	private static Reply error(int status, int code, String message) throws JSONException {
		return Reply.json(status, new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	private static Reply form(String body) {
		return new Reply(200, "application/x-www-form-urlencoded", body);
	}

	private static Map<String, String> oauthParams(String authorization) {
		Map<String, String> params = new HashMap<String, String>();
		if (authorization != null && authorization.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find()) {
				params.put(m.group(1), Request.decode(m.group(2)));
			}
		}
		return params;
	}

	private static String twitterDate(Date date) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH).format(date);
	}

	private String newToken() {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			token.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(mRandom.nextInt(62)));
		}
		return token.toString();
	}
}
