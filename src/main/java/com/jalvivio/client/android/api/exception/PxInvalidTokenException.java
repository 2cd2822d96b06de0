package com.jalvivio.client.android.api.exception;

/**
 * The access token sent with a request was missing, expired or unknown to the server.
 */
public class PxInvalidTokenException extends Exception {

	public PxInvalidTokenException(String message) {
		super(message);
	}
}
