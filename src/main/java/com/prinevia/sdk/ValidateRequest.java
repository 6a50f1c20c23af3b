/*
 * Builds the account-validate request. The user id set through setUserId is sent as cyUserId only
 * when set.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ValidateRequest extends ApiRequest {
	private String cyUserId;


	public void setUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/validate.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		// The language is appended even when no user id was set.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
