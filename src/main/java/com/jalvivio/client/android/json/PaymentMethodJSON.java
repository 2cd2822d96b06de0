package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.PaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and PaymentMethod
 * 
 */
public class PaymentMethodJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.PaymentMethod PaymentMethod} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the PaymentMethod.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static PaymentMethod fromJSON (JSONObject jo) throws JSONException {
		PaymentMethod method = new PaymentMethod();
		// A saved card is named by its code alone, so the card fields may all be absent and stay null.
		method.setCardholderName(jo.optString("cardholderName", null));
		method.setCardType(jo.optString("cardType", null));
		method.setCardNumber(jo.optString("cardNumber", null));
		if (jo.has("expirationMonth")) {
			method.setExpirationMonth(jo.optInt("expirationMonth"));
		}
		if (jo.has("expirationYear")) {
			method.setExpirationYear(jo.optInt("expirationYear"));
		}
		method.setSecurityCode(jo.optString("securityCode", null));
		if (jo.has("saveCard")) {
			method.setSaveCard(jo.optBoolean("saveCard"));
		}
		method.setSavedCardCode(jo.optString("savedCardCode", null));
		return method;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.PaymentMethod PaymentMethod} 
	 * @param method  The PaymentMethod we wish to convert.
	 * @return A new object tied to the PaymentMethod
	 */
	public static JSONObject toJSON (PaymentMethod method) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("cardholderName", method.getCardholderName());
		jo.putOpt("cardType", method.getCardType());
		jo.putOpt("cardNumber", method.getCardNumber());
		jo.putOpt("expirationMonth", method.getExpirationMonth());
		jo.putOpt("expirationYear", method.getExpirationYear());
		jo.putOpt("securityCode", method.getSecurityCode());
		jo.putOpt("saveCard", method.getSaveCard());
		jo.putOpt("savedCardCode", method.getSavedCardCode());
		return jo;
	}
}
