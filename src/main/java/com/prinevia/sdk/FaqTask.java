/*
 * Runs one FaqRequest through BaseAsyncTask and parses the reply into a FaqResponse; only
 * params[0] is used.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reads the FAQ. */
public class FaqTask extends BaseAsyncTask<FaqRequest, Void, FaqResponse> {

	public FaqTask(Context context) {
		super(context);
	}

	@Override
	protected FaqResponse performRequest(FaqRequest... params) throws IOException, JSONException, NetworkException {
		return new FaqResponse(fetch(params[0]));
	}
}
