package com.jalvivio.client.android.api.exception;

/**
 * A request the server answered with an error. The message is "code: text"; the response is the
 * raw body of the error reply ("" when there was none), which screens search and parse.
 */
public class PxException extends Exception {
	private final String response;

	public PxException(String message, String response) {
		super(message);
		this.response = response == null ? "" : response;
	}

	public String getResponse() {
		return response;
	}
}
