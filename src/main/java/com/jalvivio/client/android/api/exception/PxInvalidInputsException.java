package com.jalvivio.client.android.api.exception;

import java.util.Map;

/**
 * The server rejected one or more input values; errorsByField maps each field name to its error.
 */
public class PxInvalidInputsException extends Exception {
	private final Map<String, String> errorsByField;

	public PxInvalidInputsException(String message, Map<String, String> errorsByField) {
		super(message);
		this.errorsByField = errorsByField;
	}

	public Map<String, String> getErrorsByField() {
		return errorsByField;
	}
}
