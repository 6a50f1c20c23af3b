/*
 * Fetches the first SignUpRequest and builds a SignUpResult from the reply. Errors propagate.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Signs the user up. */
public class SignUpTask extends BaseAsyncTask<SignUpRequest, Void, SignUpResult> {

	public SignUpTask(Context context) {
		super(context);
	}

	@Override
	protected SignUpResult performRequest(SignUpRequest... params) throws IOException, JSONException, NetworkException {
		return new SignUpResult(fetch(params[0]));
	}
}
