/*
 * Loads the member's messages once per creation with PullMessages and removes them one at a time
 * with DeleteMessage, both working on the list that backs the adapter. The two tasks share one
 * pattern: onPreExecute either cancels when offline or shows a progress dialog, doInBackground
 * returns the result or the caught exception as a plain Object, and onPostExecute dismisses the
 * dialog and then toasts the exception's message or updates the list. The list and adapter change
 * only on the main thread, in onPostExecute.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.json.MessageJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages feed of the member named in the "username" extra (Balance's Messages button). Each
 * row shows a message's subject and date; a tap opens the whole message, from where it can be
 * deleted. A deleted message is removed on the server and then from the list.
 */
public class Messages extends DrawerActivity {
	private static final String TAG = Messages.class.getSimpleName();

	private String mUsername;
	/**
	 * The adapter wraps this same list object, so it is cleared and refilled in place and then
	 * announced with notifyDataSetChanged; assigning a new list would leave the adapter showing
	 * the old one.
	 */
	private List<Message> mMessages = new ArrayList<Message>();
	private ArrayAdapter<Message> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is recreated from saved state, this restores the API object before
		// PullMessages calls AppUtil.sPxAPI.
		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// getStringExtra gives null when the extra is absent; the value is passed unchanged to
		// getMyMessages and deleteMessage.
		mUsername = getIntent().getStringExtra("username");

		setupUI();
		// Runs after setupUI so that mAdapter exists by the time onPostExecute calls
		// notifyDataSetChanged.
		new PullMessages().execute();
	}

	public void setupUI() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.messages, null, false);
		frameLayout.addView(contentView, 0);

		ListView listView = (ListView) findViewById(R.id.messages_list);
		listView.setEmptyView(findViewById(R.id.messages_empty));

		// One two-line row per message: subject above, sent date below.
		mAdapter = new ArrayAdapter<Message>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, mMessages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or reuses the row and fills text1 with the message's
				// toString; the next lines overwrite text1 with the subject and fill text2 with
				// the date.
				View row = super.getView(position, convertView, parent);
				Message message = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(message.getSubject());
				((TextView) row.findViewById(android.R.id.text2)).setText(message.getSentDate());
				return row;
			}
		};
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mMessages directly, because the adapter shows that list in
				// order with nothing else in the ListView.
				showMessage(mMessages.get(position));
			}
		});
	}

	/**
	 * The whole message in a dialog, with a button that deletes it.
	 */
	private void showMessage(final Message message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Messages.this);
		builder.setTitle(message.getSubject());
		builder.setMessage(message.getBody());
		builder.setPositiveButton(R.string.messages_delete_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DeleteMessage(message).execute();
			}
		});
		builder.setNegativeButton(R.string.messages_close_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		currentPosition = -1;
		super.onBackPressed();
	}

	private class PullMessages extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Messages.this)) {
				AppUtil.notConnectedToast(Messages.this);
				// Cancelling here keeps doInBackground from running, and onCancelled runs in place
				// of onPostExecute; mProgressDialog is still null, so onCancelled has nothing to
				// dismiss.
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Messages.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			List<Message> messages = new ArrayList<Message>();
			Object results = null;
			try {
				JSONObject json = AppUtil.sPxAPI.getMyMessages(Messages.this, mUsername);
				// A null reply or one without a "messages" key leaves the list empty, so the empty
				// view shows; a reply with an array of two objects gives two rows, in array order.
				if (json != null && json.has("messages")) {
					JSONArray array = json.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						messages.add(MessageJSON.fromJSON(array.getJSONObject(i)));
					}
				}
				results = messages;
			} catch (PxException e) {
				Log.e(TAG + ".PullMessages.doInBackground", e.getMessage(), e);
				// The exception is returned rather than thrown so that onPostExecute, on the main
				// thread, can show its message; exceptions of other types are not caught here.
				results = e;
			} catch (JSONException e) {
				Log.e(TAG + ".PullMessages.doInBackground", e.getMessage(), e);
				results = e;
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object results) {
			super.onPostExecute(results);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// The unchecked cast below holds because doInBackground returns only a caught
			// exception or the message list.
			if (results instanceof Exception) {
				Toast.makeText(Messages.this, ((Exception) results).getMessage(), Toast.LENGTH_LONG).show();
			} else {
				mMessages.clear();
				mMessages.addAll((List<Message>) results);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class DeleteMessage extends AsyncTask<Void, Void, Object> {
		private final Message mMessage;
		private ProgressDialog mProgressDialog;

		DeleteMessage(Message message) {
			mMessage = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Messages.this)) {
				AppUtil.notConnectedToast(Messages.this);
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Messages.this, R.string.messages_deleting_label,
						R.string.messages_deleting_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Any value that is not an exception, null included, counts as success in
			// onPostExecute.
			Object o = null;
			try {
				// Like getMyMessages, the call is keyed by the member's username.
				o = AppUtil.sPxAPI.deleteMessage(Messages.this, mUsername, mMessage.getId());
			} catch (PxException e) {
				Log.e(TAG + ".DeleteMessage.doInBackground", e.getMessage(), e);
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof Exception) {
				Toast.makeText(Messages.this, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
			} else {
				// mMessage is the object taken from mMessages when the row was tapped, so remove
				// finds it in the list; the row disappears once the adapter is notified.
				mMessages.remove(mMessage);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(Messages.this, R.string.messages_deleted_label, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
