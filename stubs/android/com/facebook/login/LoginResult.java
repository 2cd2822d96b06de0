/*
 * Stand-in for the Facebook SDK's LoginResult: what a successful sign-in hands its callback.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The access token that a sign-in produced.
 */
public class LoginResult {
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
