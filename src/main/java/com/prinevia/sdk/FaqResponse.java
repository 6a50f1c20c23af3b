/*
 * Parses the FAQ reply into a list of FaqItem, kept in reply order.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{"items":[{"question","answer"}]}} */
public class FaqResponse {
	private final List<FaqItem> items = new ArrayList<FaqItem>();

	public FaqResponse(String json) throws JSONException {
		// The code field is not checked. A reply without data or items yields an empty list, never
		// null, while invalid JSON throws JSONException.
		JSONObject data = new JSONObject(json).optJSONObject("data");
		JSONArray list = data == null ? null : data.optJSONArray("items");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			items.add(new FaqItem(item.optString("question"), item.optString("answer")));
		}
	}

	public List<FaqItem> getItems() {
		return items;
	}
}
