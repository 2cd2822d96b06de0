package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Message
 * 
 */
public class MessageJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Message Message} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Message.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Message fromJSON (JSONObject jo) throws JSONException {
		Message message = new Message();
		// The id is required: deleting a message names it by its id.
		message.setId(jo.getLong("id"));
		message.setSubject(jo.optString("subject"));
		message.setBody(jo.optString("body"));
		message.setSentDate(jo.optString("sentDate"));
		return message;
	}
}
