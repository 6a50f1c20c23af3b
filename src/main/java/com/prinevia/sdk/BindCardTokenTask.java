/*
 * Runs a BindCardTokenRequest in the background: performRequest passes its arguments to
 * fetchToken, which takes the first request, logs its URL, fetches it with a GET on the shared
 * HttpClient, logs the reply and wraps the raw string in a BindCardTokenResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Asks the server for a card-binding token.
 */
public class BindCardTokenTask extends BaseAsyncTask<BindCardTokenRequest, Void, BindCardTokenResponse> {

    private static final String TAG = BindCardTokenTask.class.getName();

    public BindCardTokenTask(Context context) {
        super(context);
    }

    protected BindCardTokenResponse fetchToken(Object... params) throws IOException, JSONException, NetworkException {
        // Only params[0] is used; a call with no requests throws ArrayIndexOutOfBoundsException,
        // and extra requests are ignored.
        BindCardTokenRequest request = (BindCardTokenRequest) params[0];

        DebugUtils.v(TAG, "url=" + request.toUrl());

        String responseString = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.v(TAG, "response" + responseString);

        return new BindCardTokenResponse(responseString);
    }

    @Override
    protected BindCardTokenResponse performRequest(BindCardTokenRequest... params) throws IOException, JSONException, NetworkException {
        return fetchToken(params);
    }
}
