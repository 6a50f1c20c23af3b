/*
 * Sends the first VerifyCardRequest and wraps the reply text in a VerifyCardResponse. JSON and
 * network failures propagate as the declared exceptions.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Asks whether a new card can be bound. */
public class VerifyCardTask extends BaseAsyncTask<VerifyCardRequest, Void, VerifyCardResponse> {

	public VerifyCardTask(Context context) {
		super(context);
	}

	@Override
	protected VerifyCardResponse performRequest(VerifyCardRequest... params) throws IOException, JSONException, NetworkException {
		return new VerifyCardResponse(fetch(params[0]));
	}
}
