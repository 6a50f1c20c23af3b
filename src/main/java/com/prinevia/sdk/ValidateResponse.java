/*
 * Parses a validate reply. email and userName come from data: they stay null when data is absent
 * and become an empty string when data lacks the key.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Code 0: registered, no e-mail bound; 242: registered with an e-mail. */
public class ValidateResponse extends ApiResponse {
	private String email;
	private String userName;

	public ValidateResponse(String json) throws JSONException {
		super(json);
		JSONObject data = new JSONObject(json).optJSONObject("data");
		if (data != null) {
			email = data.optString("email");
			userName = data.optString("userName");
		}
	}

	public String getEmail() {
		return email;
	}

	public String getUserName() {
		return userName;
	}
}
