package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserFields;

import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert between JSONObject and UserFields
 * 
 */
public class UserFieldsJSON {

	/**
	 * Creates a {@link com.jalvivio.client.android.api.UserFields UserFields} from a {@link org.json.JSONObject JSONObject}
	 * @param jo    The JSONObject version of the UserFields.
	 * @return A new class tied to the entire JSONObject.
	 */
	public static UserFields fromJSON (JSONObject jo) throws JSONException {
		UserFields fields = new UserFields();
		// Absent text fields stay null rather than "": screens tell an unset value (e.g. no email
		// address) from an empty one.
		fields.setOptIn(jo.optBoolean("optIn"));
		fields.setSalutation(jo.optString("salutation", null));
		fields.setFirstName(jo.optString("firstName", null));
		fields.setLastName(jo.optString("lastName", null));
		fields.setEmail(jo.optString("email", null));
		// Whether the email address is verified stays null when the server does not say.
		if (jo.has("emailVerified")) {
			fields.setEmailVerified(jo.optBoolean("emailVerified"));
		}
		fields.setPhone(jo.optString("phone", null));
		fields.setFax(jo.optString("fax", null));
		fields.setMobilePhone(jo.optString("mobilePhone", null));
		// Dates are written as yyyy-MM-dd.
		if (jo.has("dateOfBirth")) {
			fields.setDateOfBirth(Date.valueOf(jo.optString("dateOfBirth")));
		}
		if (jo.has("anniversaryDate")) {
			fields.setAnniversaryDate(Date.valueOf(jo.optString("anniversaryDate")));
		}
		fields.setCompanyName(jo.optString("companyName", null));
		fields.setAddress1(jo.optString("address1", null));
		fields.setAddress2(jo.optString("address2", null));
		fields.setCity(jo.optString("city", null));
		fields.setStateProvince(jo.optString("stateProvince", null));
		fields.setPostalCode(jo.optString("postalCode", null));
		fields.setCountry(jo.optString("country", null));
		fields.setUsername(jo.optString("username", null));
		fields.setPassword(jo.optString("password", null));
		fields.setPasswordHintQuestion(jo.optString("passwordHintQuestion", null));
		fields.setPasswordHintAnswer(jo.optString("passwordHintAnswer", null));
		for (int i = 1; i <= 6; i++) {
			fields.setCustomQuestion(jo.optString("custom" + i, null), i);
		}
		return fields;
	}

	/**
	 * Creates a {@link org.json.JSONObject JSONObject} from a {@link com.jalvivio.client.android.api.UserFields UserFields} 
	 * @param fields  The UserFields we wish to convert.
	 * @return A new object tied to the UserFields
	 */
	public static JSONObject toJSON (UserFields fields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("optIn", fields.getOptIn());
		jo.putOpt("salutation", fields.getSalutation());
		jo.putOpt("firstName", fields.getFirstName());
		jo.putOpt("lastName", fields.getLastName());
		jo.putOpt("email", fields.getEmail());
		jo.putOpt("emailVerified", fields.getEmailVerified());
		jo.putOpt("phone", fields.getPhone());
		jo.putOpt("fax", fields.getFax());
		jo.putOpt("mobilePhone", fields.getMobilePhone());
		if (fields.getDateOfBirth() != null) {
			jo.put("dateOfBirth", fields.getDateOfBirth().toString());
		}
		if (fields.getAnniversaryDate() != null) {
			jo.put("anniversaryDate", fields.getAnniversaryDate().toString());
		}
		jo.putOpt("companyName", fields.getCompanyName());
		jo.putOpt("address1", fields.getAddress1());
		jo.putOpt("address2", fields.getAddress2());
		jo.putOpt("city", fields.getCity());
		jo.putOpt("stateProvince", fields.getStateProvince());
		jo.putOpt("postalCode", fields.getPostalCode());
		jo.putOpt("country", fields.getCountry());
		jo.putOpt("username", fields.getUsername());
		jo.putOpt("password", fields.getPassword());
		jo.putOpt("passwordHintQuestion", fields.getPasswordHintQuestion());
		jo.putOpt("passwordHintAnswer", fields.getPasswordHintAnswer());
		for (int i = 1; i <= 6; i++) {
			jo.putOpt("custom" + i, fields.getCustomQuestion(i));
		}
		return jo;
	}
}
