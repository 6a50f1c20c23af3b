/*
 * Builds the request that asks whether a questionnaire follows a payment. getBaseUrl appends the
 * questionnaire path to the inherited apiBaseUrl.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PaymentQueryRequest extends ApiRequest {
	private String userId;
	private String cyOrderId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCyOrderId(String cyOrderId) {
		this.cyOrderId = cyOrderId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/question/getQuestionnaire.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		// Unlike most requests here, both ids are added without a null check, so an unset id still
		// appears as a key. Set both before the parameters are read; language is appended last.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", userId));
		params.add(new BasicNameValuePair("cyOrderId", cyOrderId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
