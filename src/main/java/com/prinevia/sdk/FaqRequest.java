/*
 * Describes the FAQ call: the endpoint under apiBaseUrl and a single form parameter, language,
 * read from Utils.getLanguage each time getHttpParams runs.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FaqRequest extends ApiRequest {


	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/question/getFaq.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
