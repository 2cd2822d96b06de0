package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and EnrollmentConfig
 * 
 */
public class EnrollmentConfigJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.EnrollmentConfig EnrollmentConfig} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the EnrollmentConfig.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static EnrollmentConfig fromJSON (JSONObject jo) throws JSONException {
		EnrollmentConfig config = new EnrollmentConfig();
		// Screens loop over the fields unchecked, so no fields give an empty list.
		List<EnrollmentConfigField> fields = new ArrayList<EnrollmentConfigField>();
		JSONArray array = jo.optJSONArray("config");
		for (int i = 0; array != null && i < array.length(); i++) {
			fields.add(EnrollmentConfigFieldJSON.fromJSON(array.getJSONObject(i)));
		}
		config.setConfig(fields);
		return config;
	}
}
