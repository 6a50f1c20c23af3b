/*
 * Parses a detail reply. The base class gets the raw text, then this class parses the text again
 * and turns data into a TransactionItem; without data, getDetail returns null.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{…the fields of a TransactionItem…}} */
public class TransactionDetailResponse extends ApiResponse {
	private TransactionItem detail;

	public TransactionDetailResponse(String json) throws JSONException {
		super(json);
		JSONObject data = new JSONObject(json).optJSONObject("data");
		if (data != null) {
			detail = new TransactionItem(data);
		}
	}

	public TransactionItem getDetail() {
		return detail;
	}
}
