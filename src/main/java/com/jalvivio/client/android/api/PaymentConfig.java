package com.jalvivio.client.android.api;

import java.util.List;

/**
 * How the program takes payments for stored-value recharges: the card types it accepts and the
 * smallest and largest amount of one recharge.
 */
public class PaymentConfig {
	private List<String> cardTypes;
	private Double minimumAmount;
	private Double maximumAmount;

	public List<String> getCardTypes() { return cardTypes; }
	public void setCardTypes(List<String> cardTypes) { this.cardTypes = cardTypes; }
	public Double getMinimumAmount() { return minimumAmount; }
	public void setMinimumAmount(Double minimumAmount) { this.minimumAmount = minimumAmount; }
	public Double getMaximumAmount() { return maximumAmount; }
	public void setMaximumAmount(Double maximumAmount) { this.maximumAmount = maximumAmount; }
}
