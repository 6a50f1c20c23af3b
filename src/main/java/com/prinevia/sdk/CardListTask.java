package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Lists the user's saved cards. */
public class CardListTask extends BaseAsyncTask<BrainTreeCardsRequest, Void, CardListResponse> {

	public CardListTask(Context context) {
		super(context);
	}

	@Override
	protected CardListResponse performRequest(BrainTreeCardsRequest... params) throws IOException, JSONException, NetworkException {
		return new CardListResponse(fetch(params[0]));
	}
}
