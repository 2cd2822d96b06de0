package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The credentials a sign-in sends: username and password, a printed card number, or an external
 * (social) account with its access token. Unset credentials stay null.
 */
public class GuestAuthenticationFields implements Serializable {
	private String username;
	private String password;
	private String printedCardNumber;
	private String externalAccountCode;
	private String externalIdentifier;
	private String externalAccessToken;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getPrintedCardNumber() { return printedCardNumber; }
	public void setPrintedCardNumber(String printedCardNumber) { this.printedCardNumber = printedCardNumber; }
	public String getExternalAccountCode() { return externalAccountCode; }
	public void setExternalAccountCode(String externalAccountCode) { this.externalAccountCode = externalAccountCode; }
	public String getExternalIdentifier() { return externalIdentifier; }
	public void setExternalIdentifier(String externalIdentifier) { this.externalIdentifier = externalIdentifier; }
	public String getExternalAccessToken() { return externalAccessToken; }
	public void setExternalAccessToken(String externalAccessToken) { this.externalAccessToken = externalAccessToken; }
}
