package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Expiration;

import java.math.BigDecimal;
import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Expiration
 * 
 */
public class ExpirationJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Expiration Expiration} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Expiration.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Expiration fromJSON (JSONObject jo) throws JSONException {
		Expiration expiration = new Expiration();
		expiration.setAmount(new BigDecimal(jo.optString("amount")));
		// The date is written as yyyy-MM-dd.
		expiration.setExpirationDate(Date.valueOf(jo.optString("expirationDate")));
		return expiration;
	}
}
