package com.jalvivio.client.android.api;

/**
 * The answer to a check-in: the short card number to show at the store, when it expires
 * ("yyyy-MM-dd HH:mm:ss Z") and the card it belongs to.
 */
public class CheckinReply {
	private String shortCardNumber;
	private String expirationTime;
	private String printedCardNumber;

	public String getShortCardNumber() { return shortCardNumber; }
	public void setShortCardNumber(String shortCardNumber) { this.shortCardNumber = shortCardNumber; }
	public String getExpirationTime() { return expirationTime; }
	public void setExpirationTime(String expirationTime) { this.expirationTime = expirationTime; }
	public String getPrintedCardNumber() { return printedCardNumber; }
	public void setPrintedCardNumber(String printedCardNumber) { this.printedCardNumber = printedCardNumber; }
}
