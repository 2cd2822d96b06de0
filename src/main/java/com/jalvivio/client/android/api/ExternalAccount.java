package com.jalvivio.client.android.api;

/**
 * An account at an outside integration (e.g. a social network) linked to the guest.
 */
public class ExternalAccount {
	private String accessToken;
	private String accountCode;
	private String integration;

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getAccountCode() { return accountCode; }
	public void setAccountCode(String accountCode) { this.accountCode = accountCode; }
	public String getIntegration() { return integration; }
	public void setIntegration(String integration) { this.integration = integration; }
}
