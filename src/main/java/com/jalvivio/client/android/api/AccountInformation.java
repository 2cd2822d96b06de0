package com.jalvivio.client.android.api;

import java.util.List;

/**
 * A guest's account as sign-in and getAccountInformation return it: whether the card is
 * registered, the account fields, the tier and the balances.
 */
public class AccountInformation {
	private String username;
	private boolean registered;
	private String tierLabel;
	private AccountFields fields;
	private Balance storedValueBalance;
	private Balance chargeBalance;
	private List<Balance> rewardBalances;
	private List<Balance> pointBalances;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public boolean isRegistered() { return registered; }
	public void setRegistered(boolean registered) { this.registered = registered; }
	public String getTierLabel() { return tierLabel; }
	public void setTierLabel(String tierLabel) { this.tierLabel = tierLabel; }
	public AccountFields getFields() { return fields; }
	public void setFields(AccountFields fields) { this.fields = fields; }
	public Balance getStoredValueBalance() { return storedValueBalance; }
	public void setStoredValueBalance(Balance storedValueBalance) { this.storedValueBalance = storedValueBalance; }
	public Balance getChargeBalance() { return chargeBalance; }
	public void setChargeBalance(Balance chargeBalance) { this.chargeBalance = chargeBalance; }
	public List<Balance> getRewardBalances() { return rewardBalances; }
	public void setRewardBalances(List<Balance> rewardBalances) { this.rewardBalances = rewardBalances; }
	public List<Balance> getPointBalances() { return pointBalances; }
	public void setPointBalances(List<Balance> pointBalances) { this.pointBalances = pointBalances; }
}
