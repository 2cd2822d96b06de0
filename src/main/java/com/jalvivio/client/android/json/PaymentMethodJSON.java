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
