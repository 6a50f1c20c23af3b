/*
 * Fetches the first RegisterRequest and wraps the reply string in a RegisterResponse. Extra
 * requests are ignored.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Registers the user. */
public class RegisterTask extends BaseAsyncTask<RegisterRequest, Void, RegisterResponse> {

	public RegisterTask(Context context) {
		super(context);
	}

	@Override
	protected RegisterResponse performRequest(RegisterRequest... params) throws IOException, JSONException, NetworkException {
		return new RegisterResponse(fetch(params[0]));
	}
}
