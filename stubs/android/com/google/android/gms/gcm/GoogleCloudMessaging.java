/*
 * Stand-in for Google Play services' GoogleCloudMessaging: registers the app for push messages
 * without Google's servers. The registration id is made once per app install and sender ids, and
 * kept in the app's own preferences, so later calls hand back the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration.
 */
public class GoogleCloudMessaging {
	private static final String PREFS_NAME = "com.google.android.gms.gcm.standin";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = "registration_id:" + TextUtils.join(",", senderIds);
		String registrationId = prefs.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}
}
