package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and AccountInformation
 * 
 */
public class AccountInformationJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.AccountInformation AccountInformation} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the AccountInformation.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static AccountInformation fromJSON (JSONObject jo) throws JSONException {
		AccountInformation info = new AccountInformation();
		info.setUsername(jo.optString("username"));
		info.setRegistered(jo.optBoolean("registered"));
		info.setTierLabel(jo.optString("tierLabel"));
		// Screens read the account fields unchecked, so an account without them gets empty ones.
		JSONObject fields = jo.optJSONObject("fields");
		info.setFields(fields != null ? AccountFieldsJSON.fromJSON(fields) : new AccountFields());
		// The stored value and charge balances are null when the account has none.
		JSONObject storedValue = jo.optJSONObject("storedValueBalance");
		if (storedValue != null) {
			info.setStoredValueBalance(BalanceJSON.fromJSON(storedValue));
		}
		JSONObject charge = jo.optJSONObject("chargeBalance");
		if (charge != null) {
			info.setChargeBalance(BalanceJSON.fromJSON(charge));
		}
		info.setRewardBalances(balancesFromJSON(jo.optJSONArray("rewardBalances")));
		info.setPointBalances(balancesFromJSON(jo.optJSONArray("pointBalances")));
		return info;
	}

	/** An absent array gives an empty list. */
	private static List<Balance> balancesFromJSON (JSONArray array) throws JSONException {
		List<Balance> balances = new ArrayList<Balance>();
		for (int i = 0; array != null && i < array.length(); i++) {
			balances.add(BalanceJSON.fromJSON(array.getJSONObject(i)));
		}
		return balances;
	}
}
