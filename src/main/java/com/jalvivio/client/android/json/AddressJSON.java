package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Address
 * 
 */
public class AddressJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Address Address} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Address.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Address fromJSON (JSONObject jo) throws JSONException {
		Address address = new Address();
		address.setAddress1(jo.optString("address1"));
		address.setAddress2(jo.optString("address2"));
		address.setCity(jo.optString("city"));
		address.setStateProvince(jo.optString("stateProvince"));
		address.setPostalCode(jo.optString("postalCode"));
		address.setCountry(jo.optString("country"));
		address.setPhone(jo.optString("phone"));
		return address;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.Address Address} 
	 * @param address  The Address we wish to convert.
	 * @return A new object tied to the Address
	 */
	public static JSONObject toJSON (Address address) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("address1", address.getAddress1());
		jo.putOpt("address2", address.getAddress2());
		jo.putOpt("city", address.getCity());
		jo.putOpt("stateProvince", address.getStateProvince());
		jo.putOpt("postalCode", address.getPostalCode());
		jo.putOpt("country", address.getCountry());
		jo.putOpt("phone", address.getPhone());
		return jo;
	}
}
