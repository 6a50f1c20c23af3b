/*
 * Builds the password reset call for a user identified by id, by email, or by both.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPasswordRequest extends ApiRequest {
	private String cyUserId;
	private String email;


	public void setUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/findPassword.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each identifier is sent only when set, but language is always sent. With neither
		// identifier set, only language goes out; with only an email set, email and language go
		// out.
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (email != null) {
			params.add(new BasicNameValuePair("email", email));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
