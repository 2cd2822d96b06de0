package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and EnrollmentConfigSelectionFieldValues
 * 
 */
public class EnrollmentConfigSelectionFieldValuesJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues EnrollmentConfigSelectionFieldValues} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the EnrollmentConfigSelectionFieldValues.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static EnrollmentConfigSelectionFieldValues fromJSON (JSONObject jo) throws JSONException {
		EnrollmentConfigSelectionFieldValues values = new EnrollmentConfigSelectionFieldValues();
		values.setCode(jo.optString("code"));
		values.setLabel(jo.optString("label"));
		return values;
	}
}
