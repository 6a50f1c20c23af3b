/*
 * Runs one FindPasswordRequest through BaseAsyncTask and wraps the reply text in a
 * FindPasswordResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Sends the password reset mail. */
public class FindPasswordTask extends BaseAsyncTask<FindPasswordRequest, Void, FindPasswordResponse> {

	public FindPasswordTask(Context context) {
		super(context);
	}

	@Override
	protected FindPasswordResponse performRequest(FindPasswordRequest... params) throws IOException, JSONException, NetworkException {
		// Only the first request is used; a call with none throws ArrayIndexOutOfBoundsException.
		return new FindPasswordResponse(fetch(params[0]));
	}
}
