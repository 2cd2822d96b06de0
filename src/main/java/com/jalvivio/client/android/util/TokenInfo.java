package com.jalvivio.client.android.util;

import java.io.Serializable;

/**
 * The token a sign-in hands back: the access token sent with later requests, the refresh token
 * (kept for SSO), and the guest and card it was issued for.
 */
public class TokenInfo implements Serializable {
	private String accessToken;
	private String refreshToken;
	private String username;
	private String printedCardNumber;

	public String getAccessToken() { return accessToken; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getRefreshToken() { return refreshToken; }
	public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPrintedCardNumber() { return printedCardNumber; }
	public void setPrintedCardNumber(String printedCardNumber) { this.printedCardNumber = printedCardNumber; }
}
