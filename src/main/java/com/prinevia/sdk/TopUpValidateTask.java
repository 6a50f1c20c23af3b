/*
 * Sends params[0] through the inherited fetch and parses the reply string into a ValidateResponse.
 * Further requests are ignored.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Asks whether the user is registered and has an e-mail bound. */
public class TopUpValidateTask extends BaseAsyncTask<ValidateRequest, Void, ValidateResponse> {

	public TopUpValidateTask(Context context) {
		super(context);
	}

	@Override
	protected ValidateResponse performRequest(ValidateRequest... params) throws IOException, JSONException, NetworkException {
		return new ValidateResponse(fetch(params[0]));
	}
}
