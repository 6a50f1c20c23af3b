package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reports the order's end in the SDK (5 success, 13 processing, 14 error). */
public class CancelOrderTask extends BaseAsyncTask<OrderSdkStatusRequest, Void, Void> {

	public CancelOrderTask(Context context) {
		super(context);
	}

	@Override
	protected Void performRequest(OrderSdkStatusRequest... params) throws IOException, JSONException, NetworkException {
		fetch(params[0]);
		return null;
	}
}
