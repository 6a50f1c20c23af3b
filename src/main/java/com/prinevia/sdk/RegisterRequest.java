/*
 * Builds the registration request: getBaseUrl appends the register path to apiBaseUrl, and
 * getHttpParams turns the six optional fields into form pairs. A field is sent only if its setter
 * was called with a non-null value, so a caller can register with just the fields it has.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterRequest extends ApiRequest {
	private String cyUserId;
	private String userName;
	private String password;
	private String email;
	private String country;
	private String deviceId;


	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setUsername(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/virtualcoin/register.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each field is added only when non-null, and always in this order: cyUserId, userName,
		// password, email, country, deviceId. Note the key userName, while setUsername fills it.
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (userName != null) {
			params.add(new BasicNameValuePair("userName", userName));
		}
		if (password != null) {
			params.add(new BasicNameValuePair("password", password));
		}
		if (email != null) {
			params.add(new BasicNameValuePair("email", email));
		}
		if (country != null) {
			params.add(new BasicNameValuePair("country", country));
		}
		if (deviceId != null) {
			params.add(new BasicNameValuePair("deviceId", deviceId));
		}
		// Language is always appended, regardless of which fields were set.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
