/*
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the signed-in
 * stand-in profile (StandInUser) instead of the Graph API.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the id and e-mail of the signed-in user, whatever fields are asked for.
 */
public class GraphRequest {
	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
	}

	/**
	 * Answers on the main thread after the caller's current work, as the SDK does.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = new JSONObject();
				try {
					me.put("id", mAccessToken.getUserId()).put("email", StandInUser.EMAIL);
				} catch (JSONException e) {
					throw new FacebookException(e.getMessage());
				}
				mCallback.onCompleted(me, new GraphResponse());
			}
		});
	}

	/**
	 * Gets the answer of a request for one object.
	 */
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}
}
