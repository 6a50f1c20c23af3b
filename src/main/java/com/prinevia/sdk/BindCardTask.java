/*
 * Sends a bind-card request on a background task: the base class calls performRequest, which
 * delegates to requestBindCard. That method uses only the first parameter, performs an HTTP GET on
 * the URL the request builds, logs URL and body through DebugUtils and wraps the body in an
 * ApiResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BindCardTask extends BaseAsyncTask<BindCardRequest, Void, ApiResponse> {

    private static final String TAG = BindCardTask.class.getName();

    public BindCardTask(Context context) {
        super(context);
    }

    protected ApiResponse requestBindCard(Object... params) throws IOException, JSONException, NetworkException {
        BindCardRequest request = (BindCardRequest) params[0];
        DebugUtils.v(TAG, "url=" + request.toUrl());
        String rawResponse = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "response=" + rawResponse);
        return new ApiResponse(rawResponse);
    }

    @Override
    protected ApiResponse performRequest(BindCardRequest... params) throws IOException, JSONException, NetworkException {
        return requestBindCard(params);
    }
}
