package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Store
 * 
 */
public class StoreJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Store Store} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Store.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Store fromJSON (JSONObject jo) throws JSONException {
		Store store = new Store();
		store.setCode(jo.optString("code"));
		store.setName(jo.optString("name"));
		store.setLatitude(jo.optDouble("latitude"));
		store.setLongitude(jo.optDouble("longitude"));
		// The distance is only known for stores found by a search.
		if (jo.has("distance")) {
			store.setDistance(jo.optDouble("distance"));
		}
		// Screens read the address of every store, so a store without one gets an empty address.
		JSONObject address = jo.optJSONObject("address");
		store.setAddress(AddressJSON.fromJSON(address != null ? address : new JSONObject()));
		return store;
	}
}
