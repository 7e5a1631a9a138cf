/*
 * Packs a new user's details into a registration JSON body and maps the server's reply to a
 * RegistrationResult. The language field is "es" when the default locale's language starts with
 * "es" and "en" otherwise, fixed at construction, and deviceType is always sent as 1.
 */
package com.tornetia.userapp.cloud;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationWrapper {
	private String firstName, lastName, phoneNumber, email, gcmRegId;
	private String language = "en";
	private final String FIRST_NAME_FIELD = "firstName";
	private final String LAST_NAME_FIELD = "lastName";
	private final String PHONE_NUMBER_FIELD = "phone";
	private final String EMAIL_FIELD = "email";
	private final String GCM_REG_ID = "deviceId";
	private final String DEVICE_TYPE = "deviceType";
	private final String LANGUAGE = "language";

	public UserRegistrationWrapper(String firstName, String lastName,
			String phoneNumber, String email, String gcmRegId) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.gcmRegId = gcmRegId;

		if (Locale.getDefault().getLanguage().startsWith("es")) {
			language = "es";
		} 
	}

	public JSONObject getRegistrationJsonObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(FIRST_NAME_FIELD, firstName);
			jsonObject.put(LAST_NAME_FIELD, lastName);
			jsonObject.put(PHONE_NUMBER_FIELD, phoneNumber);
			jsonObject.put(EMAIL_FIELD, email);
			jsonObject.put(GCM_REG_ID, gcmRegId);
			jsonObject.put(DEVICE_TYPE, 1);
			jsonObject.put(LANGUAGE, language);
		} catch (JSONException e) {
		};

		return jsonObject;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public static RegistrationResult getResponseFromJson(JSONObject returnedJsonObject) {
		RegistrationResult result;
		
		try {
			// Only status 200 can succeed: sub_code 0 gives OK, 1 gives ALREADY_EXISTS, and any
			// other code, any other status or a missing key gives FAILED; e.g. status 200 with
			// sub_code 1 yields ALREADY_EXISTS.
			if (returnedJsonObject.getInt("status") == 200) {
				switch(returnedJsonObject.getInt("sub_code")) {
				case 0:
					result = RegistrationResult.OK;
					break;
				
				case 1:
					result = RegistrationResult.ALREADY_EXISTS;
					break;
					
				default:
					result = RegistrationResult.FAILED;
					break;
				}
			} else {
				result = RegistrationResult.FAILED;
			}
		} catch (JSONException e) {
			result = RegistrationResult.FAILED;
		}
		
		return result;
	}

}
