package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.ExternalAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and AccountFields
 * 
 */
public class AccountFieldsJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.AccountFields AccountFields} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the AccountFields.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static AccountFields fromJSON (JSONObject jo) throws JSONException {
		AccountFields fields = new AccountFields();
		fields.setCustomerNumber(jo.optString("customerNumber", null));
		// The favourite store is an object {"code":"<code>"}; its text is kept as it is, because
		// the edit-account screen parses the code out of that text. No favourite store stays null.
		fields.setFavoriteStore(jo.optString("favoriteStore", null));
		List<ExternalAccount> accounts = new ArrayList<ExternalAccount>();
		JSONArray array = jo.optJSONArray("externalAccounts");
		for (int i = 0; array != null && i < array.length(); i++) {
			accounts.add(ExternalAccountJSON.fromJSON(array.getJSONObject(i)));
		}
		fields.setExternalAccounts(accounts);
		return fields;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.AccountFields AccountFields} 
	 * @param fields  The AccountFields we wish to convert.
	 * @return A new object tied to the AccountFields
	 */
	public static JSONObject toJSON (AccountFields fields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("customerNumber", fields.getCustomerNumber());
		// Screens set the favourite store as a plain store code, which is sent as {"code":"<code>"}.
		if (fields.getFavoriteStore() != null) {
			jo.put("favoriteStore", new JSONObject().put("code", fields.getFavoriteStore()));
		}
		if (fields.getExternalAccounts() != null) {
			JSONArray array = new JSONArray();
			for (ExternalAccount account : fields.getExternalAccounts()) {
				array.put(ExternalAccountJSON.toJSON(account));
			}
			jo.put("externalAccounts", array);
		}
		return jo;
	}
}
