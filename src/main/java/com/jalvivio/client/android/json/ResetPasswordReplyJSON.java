package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ResetPasswordReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and ResetPasswordReply
 * 
 */
public class ResetPasswordReplyJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.ResetPasswordReply ResetPasswordReply} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the ResetPasswordReply.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static ResetPasswordReply fromJSON (JSONObject jo) throws JSONException {
		ResetPasswordReply reply = new ResetPasswordReply();
		// No address stays null; the screen then shows its generic success text.
		reply.setEmail(jo.optString("email", null));
		return reply;
	}
}
