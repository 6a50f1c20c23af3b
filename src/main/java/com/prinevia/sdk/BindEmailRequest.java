package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindEmailRequest extends ApiRequest {
	private String userName;
	private String email;


	public void setUsername(String userName) {
		this.userName = userName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/bindEmail.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (userName != null) {
			params.add(new BasicNameValuePair("userName", userName));
		}
		if (email != null) {
			params.add(new BasicNameValuePair("email", email));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
