package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and SavedCreditCardResponsePaymentMethod
 * 
 */
public class SavedCreditCardResponsePaymentMethodJSON {
	
	/**
	 * Creates a {@link com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod SavedCreditCardResponsePaymentMethod} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the SavedCreditCardResponsePaymentMethod.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static SavedCreditCardResponsePaymentMethod fromJSON (JSONObject jo) throws JSONException {
		SavedCreditCardResponsePaymentMethod method = new SavedCreditCardResponsePaymentMethod();
		// optString yields an empty string for absent keys, so missing text fields are stored as
		// "" rather than null.
		method.setCardHolderName(jo.optString("cardholderName"));
		method.setCardType(jo.optString("cardType"));
		method.setLastFour(jo.optString("lastFour"));
		// An absent or empty expirationMonth leaves the month unset instead of failing the parse.
		if (!"".equals(jo.optString("expirationMonth")) && jo.optString("expirationMonth") != null ) {
			method.setExpirationMonth(Integer.parseInt(jo.optString("expirationMonth")));
		}
		// Unlike the month, expirationYear is required: an absent or non-numeric value makes
		// parseInt throw NumberFormatException, which is not a JSONException.
		method.setExpirationYear(Integer.parseInt(jo.optString("expirationYear")));
		method.setSavedCardCode(jo.optString("savedCardCode"));
		return method;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod SavedCreditCardResponsePaymentMethod} 
	 * @param method  The SavedCreditCardResponsePaymentMethod we wish to convert.
	 * @return A new object tied to the SavedCreditCardResponsePaymentMethod
	 */
	public static JSONObject toJSON (SavedCreditCardResponsePaymentMethod method ) throws JSONException {
		JSONObject jo = new JSONObject();
		// putOpt skips null values, so unset fields are left out of the object rather than written
		// as null.
		jo.putOpt("cardholderName", method.getCardHolderName());
		jo.put("cardType", method.getCardType());
		jo.putOpt("lastFour", method.getLastFour());
		jo.putOpt("expirationMonth", method.getExpirationMonth());
		jo.putOpt("expirationYear", method.getExpirationYear());
		jo.putOpt("savedCardCode", method.getSavedCardCode());
		return jo;
	}
}
