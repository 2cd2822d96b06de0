package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/**
 * Sign-in needs more credentials than were given; each authentication method lists the fields it
 * requires.
 */
public class PxInsufficientAuthInfoException extends Exception {
	private final List<AuthenticationMethod> authenticationMethods;

	public PxInsufficientAuthInfoException(String message, List<AuthenticationMethod> authenticationMethods) {
		super(message);
		this.authenticationMethods = authenticationMethods;
	}

	public List<AuthenticationMethod> getAuthenticationMethods() {
		return authenticationMethods;
	}
}
