/*
 * Sends the first PreOrderRequest through fetch and builds a PayOrderResponse from the returned
 * string. Any JSON or network failure is thrown onward.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Places the pre-order. */
public class PrePlaceOrderTask extends BaseAsyncTask<PreOrderRequest, Void, PayOrderResponse> {

	public PrePlaceOrderTask(Context context) {
		super(context);
	}

	@Override
	protected PayOrderResponse performRequest(PreOrderRequest... params) throws IOException, JSONException, NetworkException {
		return new PayOrderResponse(fetch(params[0]));
	}
}
