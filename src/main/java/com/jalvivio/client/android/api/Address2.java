package com.jalvivio.client.android.api;

/**
 * The billing address of a recharge: an address with the card holder's name on it.
 */
public class Address2 extends Address {
	private String firstName;
	private String lastName;

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
}
