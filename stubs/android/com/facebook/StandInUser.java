/*
 * Stand-in for the Facebook account behind the Facebook SDK stand-in: the one user that the
 * stand-in LoginButton signs in. The server replacement (stubs/server) reads these constants to
 * keep a loyalty account linked to this Facebook id.
 */
package com.facebook;

/**
 * The stand-in Facebook user: id, names and e-mail.
 */
public final class StandInUser {
	public static final String ID = "100000000000001";
	public static final String FIRST_NAME = "Sam";
	public static final String LAST_NAME = "Standin";
	public static final String NAME = FIRST_NAME + " " + LAST_NAME;
	public static final String EMAIL = "sam.standin@example.com";

	private StandInUser() {
	}
}
