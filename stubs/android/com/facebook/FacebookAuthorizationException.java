/*
 * Stand-in for the Facebook SDK's FacebookAuthorizationException: a sign-in that was refused.
 */
package com.facebook;

/**
 * A FacebookException raised when a sign-in or permission request is refused.
 */
public class FacebookAuthorizationException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
