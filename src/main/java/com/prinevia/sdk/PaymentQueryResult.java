/*
 * Parses the questionnaire reply from a JSON string in the constructor. Malformed JSON throws
 * JSONException to the caller.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{"hasQuestionnaire":true,"url":"…"}} */
public class PaymentQueryResult {
	private boolean questionnaire;
	private String questionnaireUrl;

	public PaymentQueryResult(String json) throws JSONException {
		JSONObject data = new JSONObject(json).optJSONObject("data");
		// Without a data object, both fields keep their defaults, false and null. With data but no
		// url key, optString yields "" instead of null.
		if (data != null) {
			questionnaire = data.optBoolean("hasQuestionnaire");
			questionnaireUrl = data.optString("url");
		}
	}

	public boolean hasQuestionnaire() {
		return questionnaire;
	}

	public String getQuestionnaireUrl() {
		return questionnaireUrl;
	}
}
