/*
 * Parses a search reply into TransactionItem objects, keeping the reply's order.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{"items":[…]}}; no items gives a null list. */
public class TransactionSearchResponse extends ApiResponse {
	private List<TransactionItem> items;

	public TransactionSearchResponse(String json) throws JSONException {
		super(json);
		JSONObject data = new JSONObject(json).optJSONObject("data");
		JSONArray list = data == null ? null : data.optJSONArray("items");
		// The list is created at the first element, so missing data, a missing items key and an
		// empty array all leave it null. An entry that is not an object makes getJSONObject throw
		// a JSONException, and the whole parse fails.
		for (int i = 0; list != null && i < list.length(); i++) {
			if (items == null) {
				items = new ArrayList<TransactionItem>();
			}
			items.add(new TransactionItem(list.getJSONObject(i)));
		}
	}

	public List<TransactionItem> getItems() {
		return items;
	}
}
