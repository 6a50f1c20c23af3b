package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardNumRequest extends ApiRequest {
	private int cardId;
	private String userId;


	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/getRanCardNum.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardId", String.valueOf(cardId)));
		if (userId != null) {
			params.add(new BasicNameValuePair("userId", userId));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
