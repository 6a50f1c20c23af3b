package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class LoginTask extends BaseAsyncTask {

	private static final String TAG = LoginTask.class.getName();

	public LoginTask(Context context) {
		super(context);
	}
	
	protected LoginResponse requestLogin(Object... params) throws IOException, JSONException, NetworkException {
		LoginBindRequest request = (LoginBindRequest) params[0];
		// only the base url is logged, the full url carries the credentials
		DebugUtils.v(TAG, "url = " + request.getBaseUrl());
		String response = HttpHelper.getInstance().get(request.toUrl());
		LoginResponse res = null;
		if (!TextUtils.isEmpty(response)) {
			DebugUtils.v(TAG, "response = " + response);
			res = new LoginResponse(response);
		}
		return res;
	}

	@Override
	protected Object performRequest(Object... params) throws IOException,
			JSONException, NetworkException {
		return requestLogin(params);
	}

}
