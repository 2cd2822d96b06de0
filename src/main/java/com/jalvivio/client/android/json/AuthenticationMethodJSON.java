package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and AuthenticationMethod
 * 
 */
public class AuthenticationMethodJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.AuthenticationMethod AuthenticationMethod} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the AuthenticationMethod.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static AuthenticationMethod fromJSON (JSONObject jo) throws JSONException {
		AuthenticationMethod method = new AuthenticationMethod();
		List<String> required = new ArrayList<String>();
		JSONArray array = jo.optJSONArray("requiredFields");
		for (int i = 0; array != null && i < array.length(); i++) {
			required.add(array.getString(i));
		}
		method.setRequiredFields(required);
		return method;
	}
}
