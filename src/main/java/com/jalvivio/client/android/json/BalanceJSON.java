package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and Balance
 * 
 */
public class BalanceJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.Balance Balance} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the Balance.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static Balance fromJSON (JSONObject jo) throws JSONException {
		Balance balance = new Balance();
		if (!"".equals(jo.optString("walletCode"))) {
			balance.setWalletCode(Integer.parseInt(jo.optString("walletCode")));
		}
		balance.setName(jo.optString("name"));
		// An absent long name stays null, so screens fall back to the name.
		balance.setLongName(jo.optString("longName", null));
		balance.setBalance(new BigDecimal(jo.optString("balance")));
		List<Expiration> expirations = new ArrayList<Expiration>();
		JSONArray array = jo.optJSONArray("expirations");
		for (int i = 0; array != null && i < array.length(); i++) {
			expirations.add(ExpirationJSON.fromJSON(array.getJSONObject(i)));
		}
		balance.setExpirations(expirations);
		return balance;
	}
}
