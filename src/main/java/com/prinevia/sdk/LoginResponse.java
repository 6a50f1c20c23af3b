/*
 * Parses a login reply of the form {code, msg, data:{cyUserId}}. Code 0 means success, and any
 * parse error leaves code at -1.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {

	public LoginResponse(String jsonString) {
		parseResponse(jsonString);
	}
	
	/**
	 * Field initializers run before the constructor body, so parseResponse overwrites this -1
	 * rather than being overwritten by it.
	 */
	private int code = -1;
	private String message;
	private String userId;
	
	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return code == 0;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getUserId() {
		return userId;
	}
	
	private void parseResponse(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// optInt gives 0 when code is missing, so such a reply counts as success and must then
			// carry data. If data is missing, getJSONObject throws and code is reset to -1.
			code = json.optInt("code");
			message = json.optString("msg");
			if (code == 0) {
				JSONObject data = json.getJSONObject("data");
				userId = data.optString("cyUserId");
			}
		} catch (JSONException e) {
			code = -1;
			e.printStackTrace();
		}
	}
}
