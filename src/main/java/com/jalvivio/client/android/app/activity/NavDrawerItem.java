package com.jalvivio.client.android.app.activity;

/**
 * One entry of the navigation drawer: the title it shows.
 */
public class NavDrawerItem {

	private final String title;

	public NavDrawerItem(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return title;
	}
}
