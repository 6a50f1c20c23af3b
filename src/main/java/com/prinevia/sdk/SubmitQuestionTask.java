/*
 * Passes the first SubmitQuestionRequest to fetch and wraps the reply in a SubmitQuestionResponse.
 * Later elements are ignored, and errors propagate.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Sends a question to customer service. */
public class SubmitQuestionTask extends BaseAsyncTask<SubmitQuestionRequest, Void, SubmitQuestionResponse> {

	public SubmitQuestionTask(Context context) {
		super(context);
	}

	@Override
	protected SubmitQuestionResponse performRequest(SubmitQuestionRequest... params) throws IOException, JSONException, NetworkException {
		return new SubmitQuestionResponse(fetch(params[0]));
	}
}
