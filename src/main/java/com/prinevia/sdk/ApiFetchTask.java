package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Sends a ChannelOrderRequest and parses the reply as a PaymentResponse2.
 */
public class ApiFetchTask extends BaseAsyncTask<ChannelOrderRequest, Void, ApiResponse2> {

    private static final String TAG = ApiFetchTask.class.getName();

    protected ChannelOrderRequest request;

    public ApiFetchTask(Context context) {
        super(context);
    }

    /**
     * params[0] must be a ChannelOrderRequest; anything else throws ClassCastException. The
     * request is kept in the field for subclasses.
     */
    protected ApiResponse2 fetchResponse(Object... params)
            throws IOException, JSONException, NetworkException {
        request = (ChannelOrderRequest) params[0];

        DebugUtils.v(TAG, request.getBaseUrl());
        String responseContent = HttpClient.getInstance().request(getAction(),
                request.getBaseUrl(), request.getHttpParams());

        DebugUtils.v(TAG, "response json=" + responseContent);
        return new PaymentResponse2(responseContent);
    }

    @Override
    protected ApiResponse2 performRequest(ChannelOrderRequest... params) throws IOException,
            JSONException, NetworkException {
        return fetchResponse(params);
    }

}
