package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Coordinates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Coordinates
 * 
 */
public class CoordinatesJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Coordinates Coordinates} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Coordinates.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Coordinates fromJSON (JSONObject jo) throws JSONException {
		Coordinates coordinates = new Coordinates();
		coordinates.setLatitude(jo.optDouble("latitude"));
		coordinates.setLongitude(jo.optDouble("longitude"));
		return coordinates;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.Coordinates Coordinates} 
	 * @param coordinates  The Coordinates we wish to convert.
	 * @return A new object tied to the Coordinates
	 */
	public static JSONObject toJSON (Coordinates coordinates) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("latitude", coordinates.getLatitude());
		jo.put("longitude", coordinates.getLongitude());
		return jo;
	}
}
