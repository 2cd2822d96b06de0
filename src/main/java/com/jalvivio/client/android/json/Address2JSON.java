package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Address2
 * 
 */
public class Address2JSON {

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.Address2 Address2} 
	 * @param address  The Address2 we wish to convert.
	 * @return A new object tied to the Address2
	 */
	public static JSONObject toJSON (Address2 address) throws JSONException {
		JSONObject jo = AddressJSON.toJSON(address);
		jo.putOpt("firstName", address.getFirstName());
		jo.putOpt("lastName", address.getLastName());
		return jo;
	}
}
