package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.util.ArrayList;

/**
 * Shows the navigation drawer entries, one row (R.layout.drawer_list_item) per entry with its
 * title in android.R.id.text1, where the drawer's click listener reads it.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		title.setText(navDrawerItems.get(position).getTitle());
		return convertView;
	}
}
