/*
 * Sends the first OrderStatusNotifyRequest through fetch and parses the reply as a plain
 * ApiResult. Exceptions propagate unchanged.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Notifies the channel's result to its back URL. */
public class StatusQueryTask extends BaseAsyncTask<OrderStatusNotifyRequest, Void, ApiResult> {

	public StatusQueryTask(Context context) {
		super(context);
	}

	@Override
	protected ApiResult performRequest(OrderStatusNotifyRequest... params) throws IOException, JSONException, NetworkException {
		return new ApiResult(fetch(params[0]));
	}
}
