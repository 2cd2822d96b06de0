package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CheckinReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and CheckinReply
 * 
 */
public class CheckinReplyJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.CheckinReply CheckinReply} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the CheckinReply.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static CheckinReply fromJSON (JSONObject jo) throws JSONException {
		CheckinReply reply = new CheckinReply();
		// Screens test these for null: absent values stay null.
		reply.setShortCardNumber(jo.optString("shortCardNumber", null));
		// Text as "yyyy-MM-dd HH:mm:ss Z", which screens parse.
		reply.setExpirationTime(jo.optString("expirationTime", null));
		reply.setPrintedCardNumber(jo.optString("printedCardNumber", null));
		return reply;
	}
}
