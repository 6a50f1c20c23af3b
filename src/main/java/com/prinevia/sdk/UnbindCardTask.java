/*
 * Sends the first UnbindCardRequest and wraps the reply text in an UnbindCardResponse. Callers
 * read the outcome from its code and message.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Unbinds a saved card. */
public class UnbindCardTask extends BaseAsyncTask<UnbindCardRequest, Void, UnbindCardResponse> {

	public UnbindCardTask(Context context) {
		super(context);
	}

	@Override
	protected UnbindCardResponse performRequest(UnbindCardRequest... params) throws IOException, JSONException, NetworkException {
		return new UnbindCardResponse(fetch(params[0]));
	}
}
