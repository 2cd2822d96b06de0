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
	 * Creates a {@link com.jalvivio.client.android.api.GuestAuthenticationFields GuestAuthenticationFields} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the GuestAuthenticationFields.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static GuestAuthenticationFields fromJSON (JSONObject jo) throws JSONException {
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		// Credentials that were not given stay null.
		fields.setUsername(jo.optString("username", null));
		fields.setPassword(jo.optString("password", null));
		fields.setPrintedCardNumber(jo.optString("printedCardNumber", null));
		fields.setExternalAccountCode(jo.optString("externalAccountCode", null));
		fields.setExternalIdentifier(jo.optString("externalIdentifier", null));
		fields.setExternalAccessToken(jo.optString("externalAccessToken", null));
		return fields;
	}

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
