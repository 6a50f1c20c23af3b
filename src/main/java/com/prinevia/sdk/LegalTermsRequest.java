/*
 * Describes the legal-terms call. The path is appended to the inherited apiBaseUrl, and only the
 * device language is sent as a parameter.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LegalTermsRequest extends ApiRequest {

	private String userId;
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/getLegalTerms.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return nameValuePairs;
	}

}
