package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** A saved card's number with some digits blanked out by '_'. */
public class CardNumResponse extends ApiResponse {
	private String cardMask = "";

	public CardNumResponse(String json) throws JSONException {
		super(json);
		JSONObject data = new JSONObject(json).optJSONObject("data");
		if (data != null) {
			cardMask = data.optString("cardMask");
		}
	}

	public String getCardMask() {
		return cardMask;
	}
}
