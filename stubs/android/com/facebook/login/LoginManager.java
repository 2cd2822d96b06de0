/*
 * Stand-in for the Facebook SDK's LoginManager: signs the stand-in user (StandInUser) in and out.
 * Its sign-in screen accepts at once; the result goes through the CallbackManager like the SDK's.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.StandInUser;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Sign-in with a new access token per sign-in, granting the read permissions asked for.
 */
public class LoginManager {
	private static final String EXTRA_GRANTED_PERMISSIONS = "com.facebook.login.granted_permissions";
	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	/**
	 * The sign-in screen: the user accepts, and its result (the permissions asked for, granted)
	 * goes to callbackManager.
	 */
	public void logInWithReadPermissions(CallbackManager callbackManager, Collection<String> permissions) {
		ArrayList<String> granted = new ArrayList<String>(permissions);
		Intent data = new Intent().putStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS, granted);
		callbackManager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
				new CallbackManagerImpl.Callback() {
					@Override
					public boolean onActivityResult(int resultCode, Intent data) {
						if (resultCode != Activity.RESULT_OK) {
							callback.onCancel();
							return true;
						}
						Set<String> permissions = new HashSet<String>(data.getStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS));
						AccessToken token = new AccessToken("standin-" + UUID.randomUUID(), StandInUser.ID, permissions);
						AccessToken.setCurrentAccessToken(token);
						Profile.setCurrentProfile(new Profile(StandInUser.FIRST_NAME, null, StandInUser.LAST_NAME,
								StandInUser.NAME));
						callback.onSuccess(new LoginResult(token));
						return true;
					}
				});
	}
}
