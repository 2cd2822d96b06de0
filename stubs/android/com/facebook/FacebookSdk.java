/*
 * Stand-in for the Facebook SDK's FacebookSdk: binds the SDK to the application.
 */
package com.facebook;

import android.content.Context;

/**
 * SDK set-up. The sign-in state (current access token, profile, profile trackers) belongs to one
 * application: initializing for a new application starts it signed out.
 */
public final class FacebookSdk {
	private static Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (applicationContext != sApplicationContext) {
			sApplicationContext = applicationContext;
			AccessToken.sCurrentAccessToken = null;
			Profile.sCurrentProfile = null;
			ProfileTracker.sTrackers.clear();
		}
	}

	/**
	 * The stand-in logs nothing, so this changes nothing.
	 */
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
