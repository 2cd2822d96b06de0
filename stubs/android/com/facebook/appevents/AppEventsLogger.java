/*
 * Stand-in for the Facebook SDK's AppEventsLogger: app activation events, which the stand-in
 * sends nowhere.
 */
package com.facebook.appevents;

import android.content.Context;

/**
 * App activation events.
 */
public class AppEventsLogger {

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
