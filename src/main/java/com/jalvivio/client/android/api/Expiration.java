package com.jalvivio.client.android.api;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * An amount of a balance that expires on a date.
 */
public class Expiration {
	private BigDecimal amount;
	private Date expirationDate;

	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = amount; }
	public Date getExpirationDate() { return expirationDate; }
	public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
}
