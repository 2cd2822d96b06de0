/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in user, with the
 * permissions it grants.
 */
package com.facebook;

import java.util.Set;

/**
 * One access token; the current one is set by sign-in and cleared by log-out.
 */
public final class AccessToken {
	static AccessToken sCurrentAccessToken;

	private final String mToken;
	private final String mUserId;
	private final Set<String> mPermissions;

	public AccessToken(String token, String userId, Set<String> permissions) {
		mToken = token;
		mUserId = userId;
		mPermissions = permissions;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
