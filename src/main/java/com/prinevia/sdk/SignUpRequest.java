/*
 * Builds the sign-up request: the signUp path on apiBaseUrl plus whichever of username, password
 * and deviceId are set.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignUpRequest extends ApiRequest {
	private String username;
	private String password;
	private String deviceId;


	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/virtualcoin/signUp.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Null fields are skipped. The key is spelled username here, unlike userName in
		// RegisterRequest, so the two must not be swapped.
		if (username != null) {
			params.add(new BasicNameValuePair("username", username));
		}
		if (password != null) {
			params.add(new BasicNameValuePair("password", password));
		}
		if (deviceId != null) {
			params.add(new BasicNameValuePair("deviceId", deviceId));
		}
		// Language is always sent, so the list is never empty.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
