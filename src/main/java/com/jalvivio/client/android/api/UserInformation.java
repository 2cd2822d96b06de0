package com.jalvivio.client.android.api;

/**
 * A guest's profile as getUserInformation returns it.
 */
public class UserInformation {
	private UserFields fields;

	public UserFields getFields() { return fields; }
	public void setFields(UserFields fields) { this.fields = fields; }
}
