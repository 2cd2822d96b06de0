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
 * Shows the referral recipients, one address per row (R.layout.list_item, TextView
 * R.id.list_item_email).
 */
public class ListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<ListItem> items;

	public ListAdapter(Context context, ArrayList<ListItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}
		TextView email = (TextView) convertView.findViewById(R.id.list_item_email);
		email.setText(items.get(position).getEmail());
		return convertView;
	}
}
