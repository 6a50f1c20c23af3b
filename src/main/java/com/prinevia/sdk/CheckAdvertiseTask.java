/*
 * Runs a MessageRequest in the background as a GET and wraps the reply in an AdResponse.
 * performRequest uses only the first request passed to execute and keeps it in the protected
 * request field.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CheckAdvertiseTask extends BaseAsyncTask<MessageRequest, Void, AdResponse> {

	
	protected MessageRequest request;
	public CheckAdvertiseTask(Context ctx) {
		super(ctx);
	}

	@Override
	protected AdResponse performRequest(MessageRequest... requests) throws IOException, JSONException, NetworkException {

		request = requests[0];
		String url = request.toUrl();
		Log.i("dsy", "start");
		String response = HttpClient.getInstance().get(request.toUrl());
		Log.i("dsy", "end");
		DebugUtils.logAssert("CheckAdvertiseTask", "url=" + url);
		DebugUtils.logAssert("CheckAdvertiseTask", "response=" + response);
		// An empty or null body is raised as a NetworkException instead of being handed to
		// AdResponse.
		if (TextUtils.isEmpty(response)) {
			throw new NetworkException();
		}
		return new AdResponse(response);
	}
}
