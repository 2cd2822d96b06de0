/*
 * Stand-in for the Facebook SDK's FacebookException: the error passed to FacebookCallback.onError.
 */
package com.facebook;

/**
 * An error reported by the Facebook SDK.
 */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
