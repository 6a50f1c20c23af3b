/*
 * Runs a channel-order call as a background task. performRequest hands its arguments to
 * fetchResponse, which keeps the first request in the request field and sends it through the
 * shared HttpClient, using the action from getAction() with the request's URL and parameters. The
 * raw reply text is then wrapped in a ChannelOrderResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends a ChannelOrderRequest and parses the reply as a ChannelOrderResponse.
 */
public class ApiFetchTask extends BaseAsyncTask<ChannelOrderRequest, Void, CodeDescResponse> {

    private static final String TAG = ApiFetchTask.class.getName();

    protected ChannelOrderRequest request;

    public ApiFetchTask(Context context) {
        super(context);
    }

    protected CodeDescResponse fetchResponse(Object... params)
            throws IOException, JSONException, NetworkException {
        // Only params[0] is used. An empty array throws ArrayIndexOutOfBoundsException, and an
        // argument of another type throws ClassCastException, both before any network call.
        request = (ChannelOrderRequest) params[0];

        DebugUtils.v(TAG, request.getBaseUrl());
        String responseContent = HttpClient.getInstance().request(getAction(),
                request.getBaseUrl(), request.getHttpParams());

        DebugUtils.v(TAG, "response json=" + responseContent);
        // The return type is CodeDescResponse, so callers such as IndomogChannel cast back to
        // ChannelOrderResponse to read the reply.
        return new ChannelOrderResponse(responseContent);
    }

    @Override
    protected CodeDescResponse performRequest(ChannelOrderRequest... params) throws IOException,
            JSONException, NetworkException {
        return fetchResponse(params);
    }

}
