package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and RegionDefinitions
 * 
 */
public class RegionDefinitionsJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.RegionDefinitions RegionDefinitions} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the RegionDefinitions.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static RegionDefinitions fromJSON (JSONObject jo) throws JSONException {
		RegionDefinitions definitions = new RegionDefinitions();
		List<GeoRegions> regions = new ArrayList<GeoRegions>();
		JSONArray array = jo.optJSONArray("geoRegions");
		for (int i = 0; array != null && i < array.length(); i++) {
			regions.add(GeoRegionsJSON.fromJSON(array.getJSONObject(i)));
		}
		definitions.setGeoRegions(regions);
		return definitions;
	}
}
