package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and UserInformation
 * 
 */
public class UserInformationJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.UserInformation UserInformation} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the UserInformation.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static UserInformation fromJSON (JSONObject jo) throws JSONException {
		UserInformation info = new UserInformation();
		info.setFields(UserFieldsJSON.fromJSON(jo.getJSONObject("fields")));
		return info;
	}
}
