package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.PaymentConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and PaymentConfig
 * 
 */
public class PaymentConfigJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.PaymentConfig PaymentConfig} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the PaymentConfig.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static PaymentConfig fromJSON (JSONObject jo) throws JSONException {
		PaymentConfig config = new PaymentConfig();
		List<String> cardTypes = new ArrayList<String>();
		JSONArray array = jo.optJSONArray("cardTypes");
		for (int i = 0; array != null && i < array.length(); i++) {
			cardTypes.add(array.getString(i));
		}
		config.setCardTypes(cardTypes);
		// An absent limit stays null (no limit).
		if (jo.has("minimumAmount")) {
			config.setMinimumAmount(jo.optDouble("minimumAmount"));
		}
		if (jo.has("maximumAmount")) {
			config.setMaximumAmount(jo.optDouble("maximumAmount"));
		}
		return config;
	}
}
