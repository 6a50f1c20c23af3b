/*
 * Sends params[0] through fetch and wraps the reply in a RetrievePwdResponse. Any further requests
 * are ignored, and failures propagate.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Resets a saved card's payment password. */
public class RetrievePwdTask extends BaseAsyncTask<RetrievePwdRequest, Void, RetrievePwdResponse> {

	public RetrievePwdTask(Context context) {
		super(context);
	}

	@Override
	protected RetrievePwdResponse performRequest(RetrievePwdRequest... params) throws IOException, JSONException, NetworkException {
		return new RetrievePwdResponse(fetch(params[0]));
	}
}
