/*
 * Builds the card-unbind request from user id, card id and password, then the language. Each of
 * the three values goes as given, in that order. An unset value is left out of the form rather
 * than sent empty.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnbindCardRequest extends ApiRequest {
	private String cyUserId;
	private String cardId;
	private String password;


	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/unBindCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (cardId != null) {
			params.add(new BasicNameValuePair("cardId", cardId));
		}
		if (password != null) {
			params.add(new BasicNameValuePair("password", password));
		}
		// The language is added even when all three fields are null.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
