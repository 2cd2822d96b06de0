package com.jalvivio.client.android.api.exception;

import java.util.Date;

/**
 * A check-in was refused because the card is already checked in. While the earlier check-in is
 * still running it carries its short card number and expiration; when the check-in limit was
 * reached both are null.
 */
public class PxAlreadyCheckedInException extends Exception {
	private final String shortCardNumber;
	private final Date expiration;

	public PxAlreadyCheckedInException(String message, String shortCardNumber, Date expiration) {
		super(message);
		this.shortCardNumber = shortCardNumber;
		this.expiration = expiration;
	}

	public String getShortCardNumber() {
		return shortCardNumber;
	}

	public Date getExpiration() {
		return expiration;
	}
}
