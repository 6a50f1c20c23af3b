/*
 * Runs a payment request in the background. performRequest passes its arguments to requestPayment,
 * which sends the request to request.toUrl() with HTTP GET. It then wraps the response body, even
 * an empty one, in a PaymentStatusResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BrainTreePayTask extends BaseAsyncTask<BrainTreePayRequest, Void, PaymentStatusResponse> {

	private static final String TAG = BrainTreePayTask.class.getName();
	protected BrainTreePayRequest request;

	public BrainTreePayTask(Context context) {
		super(context);
	}

	protected PaymentStatusResponse requestPayment(Object... params)
			throws IOException, JSONException, NetworkException {
		// Only the first argument is used, and it is kept in the request field.
		request = (BrainTreePayRequest) params[0];
		DebugUtils.v(TAG, "url = " + request.getBaseUrl());
		String result = HttpClient.getInstance().get(request.toUrl());
		DebugUtils.v(TAG, "response = " + result);
		return new PaymentStatusResponse(result);
	}

	@Override
	protected PaymentStatusResponse performRequest(BrainTreePayRequest... params)
			throws IOException, JSONException, NetworkException {
		return requestPayment(params);
	}
}
