package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalvivio.client.android.app.R;

import java.util.ArrayList;

/**
 * Shows the navigation drawer entries, one row (R.layout.drawer_list_item) per entry with its
 * title in android.R.id.text1, where the drawer's click listener reads it.
 */
public class NavDrawerListAdapter extends ArrayAdapter<NavDrawerItem> {

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		super(context, R.layout.drawer_list_item, android.R.id.text1, navDrawerItems);
	}
}
