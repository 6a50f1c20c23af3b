/*
 * Passes the first SmsPaymentRequest to fetch and parses the reply string into a PaymentResponse.
 * Other elements are ignored, and JSON errors propagate.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Asks for the SMS that pays an SMS channel. */
public class PaymentRequestTask extends BaseAsyncTask<SmsPaymentRequest, Void, PaymentResponse> {

	public PaymentRequestTask(Context context) {
		super(context);
	}

	@Override
	protected PaymentResponse performRequest(SmsPaymentRequest... params) throws IOException, JSONException, NetworkException {
		return new PaymentResponse(fetch(params[0]));
	}
}
