package com.jalvivio.client.android.api.exception;

/**
 * A value that must be unique (e.g. email or username) is already used by another guest; field
 * names that value.
 */
public class PxUniquenessException extends Exception {
	private final String field;

	public PxUniquenessException(String message, String field) {
		super(message);
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
