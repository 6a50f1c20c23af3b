package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Asks for the combined (balance and channel) quote. */
public class BalanceSubmitTask extends BaseAsyncTask<ChannelsRequest, Void, PreOrderResponse> {

	public BalanceSubmitTask(Context context) {
		super(context);
	}

	@Override
	protected PreOrderResponse performRequest(ChannelsRequest... params) throws IOException, JSONException, NetworkException {
		return new PreOrderResponse(fetch(params[0]));
	}
}
