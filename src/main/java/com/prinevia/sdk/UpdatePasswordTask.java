/*
 * Sends the first UpdatePasswordRequest and wraps the reply text in an UpdatePasswordResponse,
 * whose code tells callers the outcome.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Changes the account password. */
public class UpdatePasswordTask extends BaseAsyncTask<UpdatePasswordRequest, Void, UpdatePasswordResponse> {

	public UpdatePasswordTask(Context context) {
		super(context);
	}

	@Override
	protected UpdatePasswordResponse performRequest(UpdatePasswordRequest... params) throws IOException, JSONException, NetworkException {
		return new UpdatePasswordResponse(fetch(params[0]));
	}
}
