package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GuestAuthenticationFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and GuestAuthenticationFields
 * 
 */
public class GuestAuthenticationFieldsJSON {

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.GuestAuthenticationFields GuestAuthenticationFields} 
	 * @param fields  The GuestAuthenticationFields we wish to convert.
	 * @return A new object tied to the GuestAuthenticationFields
	 */
	public static JSONObject toJSON (GuestAuthenticationFields fields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("username", fields.getUsername());
		jo.putOpt("password", fields.getPassword());
		jo.putOpt("printedCardNumber", fields.getPrintedCardNumber());
		jo.putOpt("externalAccountCode", fields.getExternalAccountCode());
		jo.putOpt("externalIdentifier", fields.getExternalIdentifier());
		jo.putOpt("externalAccessToken", fields.getExternalAccessToken());
		return jo;
	}
}
