package com.jalvivio.client.android.api;

/**
 * How a recharge is paid: a new credit card (saved on the server when saveCard is set), or a
 * saved card named by its savedCardCode.
 */
public class PaymentMethod {
	private String cardholderName;
	private String cardType;
	private String cardNumber;
	private Integer expirationMonth;
	private Integer expirationYear;
	private String securityCode;
	private Boolean saveCard;
	private String savedCardCode;

	public String getCardholderName() { return cardholderName; }
	public void setCardholderName(String cardholderName) { this.cardholderName = cardholderName; }
	public String getCardType() { return cardType; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public Integer getExpirationMonth() { return expirationMonth; }
	public void setExpirationMonth(Integer expirationMonth) { this.expirationMonth = expirationMonth; }
	public Integer getExpirationYear() { return expirationYear; }
	public void setExpirationYear(Integer expirationYear) { this.expirationYear = expirationYear; }
	public String getSecurityCode() { return securityCode; }
	public void setSecurityCode(String securityCode) { this.securityCode = securityCode; }
	public Boolean getSaveCard() { return saveCard; }
	public void setSaveCard(Boolean saveCard) { this.saveCard = saveCard; }
	public String getSavedCardCode() { return savedCardCode; }
	public void setSavedCardCode(String savedCardCode) { this.savedCardCode = savedCardCode; }
}
