/*
 * Stand-in for Google Play services' GoogleCloudMessaging: registers the app for push messages
 * without Google's servers, handing back a new registration id (the app keeps it in its
 * preferences as "registration_id").
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration.
 */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
