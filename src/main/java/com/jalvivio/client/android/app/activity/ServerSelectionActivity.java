package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Debug-only server picker. Lists the entries of R.array.server_url and stores the one tapped in
 * the default SharedPreferences under "server_key", the key every API call reads its base URL
 * from. The entry in use is shown checked.
 */
public class ServerSelectionActivity extends Activity {

	private static final String SERVER_KEY = "server_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_selection);

		final String[] serverUrls = getResources().getStringArray(R.array.server_url);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String current = sharedPref.getString(SERVER_KEY, getString(R.string.server_selection_default));

		ListView serverList = (ListView) findViewById(R.id.server_list);
		serverList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		serverList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, serverUrls));
		for (int i = 0; i < serverUrls.length; i++) {
			if (serverUrls[i].equals(current)) {
				serverList.setItemChecked(i, true);
			}
		}

		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sharedPref.edit().putString(SERVER_KEY, serverUrls[position]).commit();
				// An API is bound to its server when it is made: a fresh one talks to the pick.
				AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(ServerSelectionActivity.this);
				Toast.makeText(ServerSelectionActivity.this,
						getString(R.string.server_selection_saved) + " " + serverUrls[position],
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
