/*
 * Builds the request that lists a user's questions. The URL is the inherited apiBaseUrl plus the
 * questions path.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuestionListRequest extends ApiRequest {
	private String cyUserId;
	private String tempUserFlag;


	public void setUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setTempUserFlag(String tempUserFlag) {
		this.tempUserFlag = tempUserFlag;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/question/getQuestions.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Null fields are left out rather than sent, so a temporary user can be sent with only
		// tempUserFlag, or vice versa. Language is always appended, even when both are null.
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (tempUserFlag != null) {
			params.add(new BasicNameValuePair("tempUserFlag", tempUserFlag));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
