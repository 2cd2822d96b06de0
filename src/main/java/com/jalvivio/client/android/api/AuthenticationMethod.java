package com.jalvivio.client.android.api;

import java.util.List;

/**
 * One way to sign in, named by the fields it requires.
 */
public class AuthenticationMethod {
	private List<String> requiredFields;

	public List<String> getRequiredFields() { return requiredFields; }
	public void setRequiredFields(List<String> requiredFields) { this.requiredFields = requiredFields; }
}
