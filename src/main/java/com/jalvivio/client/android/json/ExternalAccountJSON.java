package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ExternalAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and ExternalAccount
 * 
 */
public class ExternalAccountJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.ExternalAccount ExternalAccount} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the ExternalAccount.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static ExternalAccount fromJSON (JSONObject jo) throws JSONException {
		ExternalAccount account = new ExternalAccount();
		account.setAccessToken(jo.optString("accessToken"));
		account.setAccountCode(jo.optString("accountCode"));
		account.setIntegration(jo.optString("integration"));
		return account;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.ExternalAccount ExternalAccount} 
	 * @param account  The ExternalAccount we wish to convert.
	 * @return A new object tied to the ExternalAccount
	 */
	public static JSONObject toJSON (ExternalAccount account) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("accessToken", account.getAccessToken());
		jo.putOpt("accountCode", account.getAccountCode());
		jo.putOpt("integration", account.getIntegration());
		return jo;
	}
}
