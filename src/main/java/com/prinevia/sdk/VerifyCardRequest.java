/*
 * Builds the new-card verify request. The card info string is sent as given and only when set,
 * plus the language. The caller supplies its format; this class neither builds nor checks it.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyCardRequest extends ApiRequest {
	private String cardInfo;


	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/verifyNewCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (cardInfo != null) {
			params.add(new BasicNameValuePair("cardInfo", cardInfo));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
