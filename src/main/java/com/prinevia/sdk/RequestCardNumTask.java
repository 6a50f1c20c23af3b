/*
 * Runs the first CardNumRequest through fetch and builds a CardNumResponse from the result.
 * Network and JSON errors pass straight through.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reads a saved card's masked number. */
public class RequestCardNumTask extends BaseAsyncTask<CardNumRequest, Void, CardNumResponse> {

	public RequestCardNumTask(Context context) {
		super(context);
	}

	@Override
	protected CardNumResponse performRequest(CardNumRequest... params) throws IOException, JSONException, NetworkException {
		return new CardNumResponse(fetch(params[0]));
	}
}
