package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalvivio.client.android.app.R;

import java.util.ArrayList;

/**
 * Shows the referral recipients, one address per row (R.layout.list_item, TextView
 * R.id.list_item_email).
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

	public ListAdapter(Context context, ArrayList<ListItem> items) {
		super(context, R.layout.list_item, R.id.list_item_email, items);
	}
}
