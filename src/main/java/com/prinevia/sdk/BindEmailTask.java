package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Binds an e-mail to the account. */
public class BindEmailTask extends BaseAsyncTask<BindEmailRequest, Void, BindEmailResponse> {

	public BindEmailTask(Context context) {
		super(context);
	}

	@Override
	protected BindEmailResponse performRequest(BindEmailRequest... params) throws IOException, JSONException, NetworkException {
		return new BindEmailResponse(fetch(params[0]));
	}
}
