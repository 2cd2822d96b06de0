package com.jalvivio.client.android.database;

/**
 * The single row of the default identity table.
 */
public class DefaultIdentity {
	public int id;
	public String username;
	public String cardNum;

	public DefaultIdentity(int id, String username, String cardNum) {
		this.id = id;
		this.username = username;
		this.cardNum = cardNum;
	}
}
