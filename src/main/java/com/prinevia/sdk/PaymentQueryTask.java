/*
 * Sends only params[0] through the inherited fetch and wraps the returned string in a
 * PaymentQueryResult. Extra requests are ignored, and a call with none fails on the index.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Asks whether a questionnaire follows the payment. */
public class PaymentQueryTask extends BaseAsyncTask<PaymentQueryRequest, Void, PaymentQueryResult> {

	public PaymentQueryTask(Context context) {
		super(context);
	}

	@Override
	protected PaymentQueryResult performRequest(PaymentQueryRequest... params) throws IOException, JSONException, NetworkException {
		return new PaymentQueryResult(fetch(params[0]));
	}
}
