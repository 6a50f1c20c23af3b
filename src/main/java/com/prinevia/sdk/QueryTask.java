/*
 * Passes params[0] to fetch and turns the reply string into an OrderStatusResponse. Later requests
 * are ignored, and parse failures propagate as JSONException.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Queries the order's status. */
public class QueryTask extends BaseAsyncTask<OrderQueryRequest, Void, OrderStatusResponse> {

	public QueryTask(Context context) {
		super(context);
	}

	@Override
	protected OrderStatusResponse performRequest(OrderQueryRequest... params) throws IOException, JSONException, NetworkException {
		return new OrderStatusResponse(fetch(params[0]));
	}
}
