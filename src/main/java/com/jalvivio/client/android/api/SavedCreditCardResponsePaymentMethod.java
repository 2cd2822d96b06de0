/*
 * Holds one saved credit card as plain mutable fields with no validation, so every value is stored
 * as given, null included. Because the class implements Serializable, any field added here must
 * also be serializable for instances to be serialized.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A credit card saved on the server, as it comes back from getsavecarddetails.
 */
public class SavedCreditCardResponsePaymentMethod implements Serializable {
	private String cardHolderName;
	private String cardType;
	private String lastFour;
	/**
	 * Month and year are boxed Integers, so either may be null; unboxing one into an int without a
	 * null check throws NullPointerException.
	 */
	private Integer expirationMonth;
	private Integer expirationYear;
	private String savedCardCode;

	public String getCardHolderName() { return cardHolderName; }
	public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }
	public String getCardType() { return cardType; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	public String getLastFour() { return lastFour; }
	public void setLastFour(String lastFour) { this.lastFour = lastFour; }
	public Integer getExpirationMonth() { return expirationMonth; }
	public void setExpirationMonth(Integer expirationMonth) { this.expirationMonth = expirationMonth; }
	public Integer getExpirationYear() { return expirationYear; }
	public void setExpirationYear(Integer expirationYear) { this.expirationYear = expirationYear; }
	public String getSavedCardCode() { return savedCardCode; }
	public void setSavedCardCode(String savedCardCode) { this.savedCardCode = savedCardCode; }
}
