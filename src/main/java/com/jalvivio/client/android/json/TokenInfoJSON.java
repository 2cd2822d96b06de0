package com.jalvivio.client.android.json;

import com.jalvivio.client.android.util.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and TokenInfo
 * 
 */
public class TokenInfoJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.util.TokenInfo TokenInfo} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the TokenInfo.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static TokenInfo fromJSON (JSONObject jo) throws JSONException {
		TokenInfo token = new TokenInfo();
		token.setAccessToken(jo.optString("accessToken"));
		// Sign-in and SSO tokens both carry a refresh token; an absent one stays null.
		token.setRefreshToken(jo.optString("refreshToken", null));
		token.setUsername(jo.optString("username"));
		token.setPrintedCardNumber(jo.optString("printedCardNumber"));
		return token;
	}
}
