/*
 * Builds the request that resets a saved card's payment password. The URL appends the retrievePwd
 * path to the inherited apiBaseUrl.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RetrievePwdRequest extends ApiRequest {
	private String cardId;
	private String cardNumber;
	private String userId;
	private String password;


	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/retrievePwd.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each of the four fields is added only when non-null. A caller can therefore identify the
		// card by cardId, by cardNumber or by both, and only set fields reach the server.
		if (cardId != null) {
			params.add(new BasicNameValuePair("cardId", cardId));
		}
		if (cardNumber != null) {
			params.add(new BasicNameValuePair("cardNumber", cardNumber));
		}
		if (userId != null) {
			params.add(new BasicNameValuePair("userId", userId));
		}
		if (password != null) {
			params.add(new BasicNameValuePair("password", password));
		}
		// The language pair is added last and unconditionally, so even an empty request carries
		// one parameter.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
