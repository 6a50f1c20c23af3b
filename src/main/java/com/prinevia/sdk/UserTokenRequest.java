/*
 * Builds the user-token request for the virtual coin path. It sends the merchant's user id only
 * when set, and always sends the language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserTokenRequest extends ApiRequest {
	private String cpUserId;


	public void setCpUserId(String cpUserId) {
		this.cpUserId = cpUserId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/virtualcoin/getUserToken.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (cpUserId != null) {
			params.add(new BasicNameValuePair("cpUserId", cpUserId));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
