package com.prinevia.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":[{"cardId","cardAlias","bindState"}]} */
public class CardListResponse extends ApiResponse {
	private ArrayList<CardInfo> cards = new ArrayList<CardInfo>();

	public CardListResponse(String json) throws JSONException {
		super(json);
		JSONArray list = new JSONObject(json).optJSONArray("data");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			CardInfo card = new CardInfo();
			card.setCardId(item.optString("cardId"));
			card.setCardAlias(item.optString("cardAlias"));
			card.setBindState(item.optInt("bindState"));
			cards.add(card);
		}
	}

	public ArrayList<CardInfo> getCards() {
		return cards;
	}
}
