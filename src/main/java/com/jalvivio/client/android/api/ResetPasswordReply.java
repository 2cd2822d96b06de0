package com.jalvivio.client.android.api;

/**
 * The answer to a password reset: the address the new password was sent to.
 */
public class ResetPasswordReply {
	private String email;

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
}
