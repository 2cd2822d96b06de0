package com.jalvivio.client.android.app;

import android.app.Application;
import android.content.Context;

import com.jalvivio.client.android.app.blackfinn.BuildConfig;

/**
 * The Application: keeps the application context for code that has no Activity at hand.
 */
public class BaseAndroidApp extends Application {
	public static final boolean isDebugBuild = BuildConfig.DEBUG;

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return sContext;
	}
}
