/*
 * Takes the first QuestionListRequest, fetches it, and parses the reply into a
 * QuestionListResponse. Exceptions from fetching or parsing pass through performRequest.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Lists the user's questions. */
public class QuestionListTask extends BaseAsyncTask<QuestionListRequest, Void, QuestionListResponse> {

	public QuestionListTask(Context context) {
		super(context);
	}

	@Override
	protected QuestionListResponse performRequest(QuestionListRequest... params) throws IOException, JSONException, NetworkException {
		return new QuestionListResponse(fetch(params[0]));
	}
}
