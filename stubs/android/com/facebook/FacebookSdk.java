/*
 * Stand-in for the Facebook SDK's FacebookSdk: binds the SDK to the application and keeps the
 * logging behaviours that are switched on.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

/**
 * SDK set-up. The sign-in state (current access token, profile, profile trackers) belongs to one
 * application: initializing for a new application starts it signed out.
 */
public final class FacebookSdk {
	private static Context sApplicationContext;
	private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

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

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		sLoggingBehaviors.add(behavior);
	}

	static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		return sLoggingBehaviors.contains(behavior);
	}
}
