/*
 * Sends the first UserTokenRequest and parses the reply text into a UserTokenResult; JSON errors
 * propagate as a JSONException.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reads the wallet user of the merchant's user. */
public class UserTokenTask extends BaseAsyncTask<UserTokenRequest, Void, UserTokenResult> {

	public UserTokenTask(Context context) {
		super(context);
	}

	@Override
	protected UserTokenResult performRequest(UserTokenRequest... params) throws IOException, JSONException, NetworkException {
		return new UserTokenResult(fetch(params[0]));
	}
}
