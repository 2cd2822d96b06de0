/*
 * Stand-in for the Facebook SDK's FacebookCallback: the result listener of sign-in and sharing.
 */
package com.facebook;

/**
 * Told how a sign-in or share ended.
 */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
