/*
 * Stand-in for the Facebook SDK's CallbackManager: routes the results of the SDK's sign-in and
 * share screens to the callbacks registered for them.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * An activity hands its results to this; it answers whether an SDK callback took the result.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Makes CallbackManagers.
	 */
	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
