package com.jalvivio.client.android.api;

import java.math.BigDecimal;
import java.util.List;

/**
 * One balance of an account (stored value, charge, a reward or a point wallet) with the amounts
 * that expire from it.
 */
public class Balance {
	private Integer walletCode;
	private String name;
	private String longName;
	private BigDecimal balance;
	private List<Expiration> expirations;

	public Integer getWalletCode() { return walletCode; }
	public void setWalletCode(Integer walletCode) { this.walletCode = walletCode; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLongName() { return longName; }
	public void setLongName(String longName) { this.longName = longName; }
	public BigDecimal getBalance() { return balance; }
	public void setBalance(BigDecimal balance) { this.balance = balance; }
	public List<Expiration> getExpirations() { return expirations; }
	public void setExpirations(List<Expiration> expirations) { this.expirations = expirations; }
}
