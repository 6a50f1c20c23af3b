/*
 * Builds the request that sends a question to customer service. Five optional fields are added
 * only when set, and language is added always.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubmitQuestionRequest extends ApiRequest {
	private String cyUserId;
	private String appId;
	private String question;
	private String email;
	private String phone;


	public void setUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/question/submitQuestion.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each field is skipped when null. A question with only an e-mail, only a phone or neither
		// is therefore sent with just the pairs that exist.
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (appId != null) {
			params.add(new BasicNameValuePair("appId", appId));
		}
		if (question != null) {
			params.add(new BasicNameValuePair("question", question));
		}
		if (email != null) {
			params.add(new BasicNameValuePair("email", email));
		}
		if (phone != null) {
			params.add(new BasicNameValuePair("phone", phone));
		}
		// Added unconditionally, so the request always carries at least the language.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
