package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Region
 * 
 */
public class RegionJSON {

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.Region Region} 
	 * @param region  The Region (or GeoRegions) we wish to convert; only the region's own fields are written.
	 * @return A new object tied to the Region
	 */
	public static JSONObject toJSON (Region region) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("code", region.getCode());
		jo.putOpt("name", region.getName());
		return jo;
	}
}
