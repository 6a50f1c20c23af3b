/*
 * Posts a LoginBindRequest's form parameters to its base URL in the background and parses the
 * reply into a LoginResponse. performRequest passes the varargs to requestLogin, which uses only
 * the first request. An empty reply becomes a NetworkException before any parsing.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class LoginTask extends BaseAsyncTask<LoginBindRequest, Void, LoginResponse> {

	private static final String TAG = LoginTask.class.getName();

	public LoginTask(Context context) {
		super(context);
	}
	
	protected LoginResponse requestLogin(Object... params) throws IOException, JSONException, NetworkException {
		LoginBindRequest request = (LoginBindRequest) params[0];
		// the credentials go in the form body, out of the url
		DebugUtils.v(TAG, "url = " + request.getBaseUrl());
		String response = HttpClient.getInstance().post(getContext(), request.getBaseUrl(), request.getHttpParams());
		// Raises the same exception type as a network failure, so callers handle an empty body
		// through onError.
		if (TextUtils.isEmpty(response)) {
			throw new NetworkException();
		}
		DebugUtils.v(TAG, "response = " + response);
		return new LoginResponse(response);
	}

	@Override
	protected LoginResponse performRequest(LoginBindRequest... params) throws IOException,
			JSONException, NetworkException {
		return requestLogin(params);
	}

}
