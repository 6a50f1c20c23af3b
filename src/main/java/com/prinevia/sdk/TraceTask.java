/*
 * Sends the first TraceRequest and maps the JSON reply into a TraceInfo. The code and msg come
 * from the top level, while serial, amount, currency and country come from data and stay unset
 * when data is absent.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Places a payment trace for a channel. */
public class TraceTask extends BaseAsyncTask<TraceRequest, Void, TraceInfo> {

	protected TraceRequest request;

	public TraceTask(Context context) {
		super(context);
	}

	@Override
	protected TraceInfo performRequest(TraceRequest... params) throws IOException, JSONException, NetworkException {
		request = params[0];
		JSONObject reply = new JSONObject(fetch(request));
		TraceInfo trace = new TraceInfo();
		// A reply without a code becomes -1, which isSuccess treats as failure.
		trace.setCode(reply.optInt("code", -1));
		trace.setMessage(reply.optString("msg"));
		JSONObject data = reply.optJSONObject("data");
		if (data != null) {
			trace.setSerialNumber(data.optString("serialNumber"));
			trace.setAmount(data.optDouble("amount"));
			trace.setCurrency(data.optString("currency"));
			trace.setCountryCode(data.optString("countryCode"));
		}
		return trace;
	}
}
