/*
 * Sends the first TransactionSearchRequest and parses the reply text into a
 * TransactionSearchResponse; any extra request arguments are ignored.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Lists the user's orders in a date range. */
public class TransactionSearchTask extends BaseAsyncTask<TransactionSearchRequest, Void, TransactionSearchResponse> {

	public TransactionSearchTask(Context context) {
		super(context);
	}

	@Override
	protected TransactionSearchResponse performRequest(TransactionSearchRequest... params) throws IOException, JSONException, NetworkException {
		return new TransactionSearchResponse(fetch(params[0]));
	}
}
