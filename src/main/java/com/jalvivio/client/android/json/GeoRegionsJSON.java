package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GeoRegions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and GeoRegions
 * 
 */
public class GeoRegionsJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.GeoRegions GeoRegions} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the GeoRegions.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static GeoRegions fromJSON (JSONObject jo) throws JSONException {
		GeoRegions region = new GeoRegions();
		region.setCode(jo.optString("code"));
		region.setName(jo.optString("name"));
		region.setCenter(CoordinatesJSON.fromJSON(jo.getJSONObject("center")));
		region.setRadius(jo.optDouble("radius"));
		return region;
	}
}
