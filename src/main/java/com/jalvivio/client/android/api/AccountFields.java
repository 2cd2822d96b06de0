package com.jalvivio.client.android.api;

import java.util.List;

/**
 * Account-level fields sent with register, createAndRegister and editAccount, and read back in
 * AccountInformation. favoriteStore is set as a store code; read back it is the text of the
 * favourite-store object, {"code":"<code>"}.
 */
public class AccountFields {
	private String customerNumber;
	private String favoriteStore;
	private List<ExternalAccount> externalAccounts;

	public String getCustomerNumber() { return customerNumber; }
	public void setCustomerNumber(String customerNumber) { this.customerNumber = customerNumber; }
	public String getFavoriteStore() { return favoriteStore; }
	public void setFavoriteStore(String favoriteStore) { this.favoriteStore = favoriteStore; }
	public List<ExternalAccount> getExternalAccounts() { return externalAccounts; }
	public void setExternalAccounts(List<ExternalAccount> externalAccounts) { this.externalAccounts = externalAccounts; }
}
