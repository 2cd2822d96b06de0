package com.jalvivio.client.android.api.exception;

/**
 * The access token is valid but its scope does not allow the requested call.
 */
public class PxInsufficientTokenScopeException extends Exception {

	public PxInsufficientTokenScopeException(String message) {
		super(message);
	}
}
