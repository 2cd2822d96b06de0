/*
 * Stand-in for the Facebook SDK's internal CallbackManagerImpl: keeps one result handler per SDK
 * request code (sign-in, share).
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Results for request codes with no registered handler are not taken (false), as in the SDK.
 */
public class CallbackManagerImpl implements CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 0xface;
	public static final int SHARE_REQUEST_CODE = 0xface + 1;

	private final Map<Integer, Callback> mCallbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		mCallbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = mCallbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}

	/**
	 * Handles the result of one SDK screen.
	 */
	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}
}
