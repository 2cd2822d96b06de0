/*
 * Stand-in for the Facebook SDK's AppEventsLogger: logs app activation and the session length to
 * the device log instead of sending app events to Facebook.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * App activation events.
 */
public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";
	private static long sActivatedAt;

	public static void activateApp(Context context) {
		sActivatedAt = SystemClock.elapsedRealtime();
		Log.i(TAG, "fb_mobile_activate_app " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "fb_mobile_deactivate_app " + context.getPackageName() + ", session of "
				+ (SystemClock.elapsedRealtime() - sActivatedAt) + " ms");
	}
}
