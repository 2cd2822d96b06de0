package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and EnrollmentConfigField, including its entry and
 * selection kinds, told apart by the field's type ("entry" or "selection").
 * 
 */
public class EnrollmentConfigFieldJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.EnrollmentConfigField EnrollmentConfigField} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the EnrollmentConfigField.
	 * @return A new class tied to the entire JSONObject: an EnrollmentConfigEntryField for type
	 * "entry", an EnrollmentConfigSelectionField for type "selection".
	 */
	public static EnrollmentConfigField fromJSON (JSONObject jo) throws JSONException {
		String type = jo.optString("type");
		EnrollmentConfigField field;
		if (type.equalsIgnoreCase("entry")) {
			EnrollmentConfigEntryField entryField = new EnrollmentConfigEntryField();
			// No maxLength gives 0, which means no limit.
			entryField.setMaxLength(jo.optInt("maxLength"));
			field = entryField;
		} else if (type.equalsIgnoreCase("selection")) {
			EnrollmentConfigSelectionField selectionField = new EnrollmentConfigSelectionField();
			JSONArray array = jo.optJSONArray("values");
			EnrollmentConfigSelectionFieldValues[] values = new EnrollmentConfigSelectionFieldValues[array != null ? array.length() : 0];
			for (int i = 0; i < values.length; i++) {
				values[i] = EnrollmentConfigSelectionFieldValuesJSON.fromJSON(array.getJSONObject(i));
			}
			selectionField.setValues(values);
			field = selectionField;
		} else {
			field = new EnrollmentConfigField();
		}
		field.setField(jo.optString("field"));
		field.setType(type);
		field.setLabel(jo.optString("label"));
		return field;
	}
}
