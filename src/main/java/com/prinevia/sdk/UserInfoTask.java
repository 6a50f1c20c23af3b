/*
 * Sends a BalanceRequest and turns a code-0 reply into an AmountHolder. Any other code throws a
 * server-error NetworkException.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the user's wallet balance. */
public class UserInfoTask extends BaseAsyncTask<BalanceRequest, Void, AmountHolder> {

	public UserInfoTask(Context context) {
		super(context);
	}

	@Override
	protected AmountHolder performRequest(BalanceRequest... params) throws IOException, JSONException, NetworkException {
		JSONObject reply = new JSONObject(fetch(params[0]));
		// A reply with no code reads as -1 and also fails.
		if (reply.optInt("code", -1) != 0) {
			throw new NetworkException(NetworkException.ErrorCode.SERVER_ERROR);
		}
		// Throws a JSONException when a code-0 reply has no data. A missing CYD gives count 0, and
		// a missing cyTokenAmount gives rate NaN.
		JSONObject data = reply.getJSONObject("data");
		AmountHolder holder = new AmountHolder();
		holder.setCount(data.optInt("CYD"));
		holder.setRate(data.optDouble("cyTokenAmount"));
		return holder;
	}
}
