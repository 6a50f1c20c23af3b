/*
 * Sends the first TransactionDetailRequest and wraps the reply text in a
 * TransactionDetailResponse. A malformed reply surfaces as a JSONException from that response's
 * constructor.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reads one order. */
public class TransactionDetailTask extends BaseAsyncTask<TransactionDetailRequest, Void, TransactionDetailResponse> {

	public TransactionDetailTask(Context context) {
		super(context);
	}

	@Override
	protected TransactionDetailResponse performRequest(TransactionDetailRequest... params) throws IOException, JSONException, NetworkException {
		return new TransactionDetailResponse(fetch(params[0]));
	}
}
