/*
 * Describes the call that fetches a user's BrainTree cards. The endpoint path is appended to the
 * inherited apiBaseUrl. The user id given to setCyUserId is sent together with the device language
 * as name/value pairs.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BrainTreeCardsRequest extends ApiRequest {

	private String cyUserId;
	
	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}
	
	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/getBrainTreeCards.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Built from whatever cyUserId holds when the pairs are requested, so setCyUserId has to
		// be called first.
		nameValuePairs.add(new BasicNameValuePair("cyUserId", cyUserId));
		nameValuePairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return nameValuePairs;
	}

}
