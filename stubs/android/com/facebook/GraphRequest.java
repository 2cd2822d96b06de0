/*
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the signed-in
 * stand-in profile (StandInUser) instead of the Graph API.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the fields named in the "fields" parameter (id and name when none are named); the
 * e-mail comes back only when the token grants the "email" permission.
 */
public class GraphRequest {
	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	/**
	 * Answers on the main thread after the caller's current work, as the SDK does.
	 */
	public void executeAsync() {
		if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS)) {
			Log.d("GraphRequest", "GET /me " + mParameters);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onCompleted(answerMe(), new GraphResponse());
			}
		});
	}

	private JSONObject answerMe() {
		Profile profile = Profile.getCurrentProfile();
		String fields = mParameters.getString("fields", "id,name");
		JSONObject me = new JSONObject();
		try {
			for (String field : fields.split(",")) {
				field = field.trim();
				if (field.equals("id")) {
					me.put("id", mAccessToken.getUserId());
				} else if (field.equals("name")) {
					me.put("name", profile.getName());
				} else if (field.equals("first_name")) {
					me.put("first_name", profile.getFirstName());
				} else if (field.equals("last_name")) {
					me.put("last_name", profile.getLastName());
				} else if (field.equals("email") && mAccessToken.getPermissions().contains("email")) {
					me.put("email", StandInUser.EMAIL);
				}
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return me;
	}

	/**
	 * Gets the answer of a request for one object.
	 */
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}
}
