package com.jalvivio.client.android.app.activity;

/**
 * One row of the referral recipient list: an e-mail address.
 */
public class ListItem {

	private final String email;

	public ListItem(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
