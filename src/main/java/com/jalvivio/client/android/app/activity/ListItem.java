package com.jalvivio.client.android.app.activity;

/**
 * One row of the referral recipient list: an e-mail address, which the row shows.
 */
public class ListItem {

	private final String email;

	public ListItem(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		return email;
	}
}
