/*
 * Fetches the SMS short code and keyword for a PayRequest in the background, keeps the request in
 * a protected field, logs the URL and reply, and parses the body into a ShortCodeResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * 申请短信支付的短码和关键字
 */
public class ShortCodeTask extends BaseAsyncTask<PayRequest, Void, ShortCodeResponse> {
    protected PayRequest request;

    public ShortCodeTask(Context context) {
        super(context);
    }

    @Override
    protected ShortCodeResponse performRequest(PayRequest... params) throws IOException, JSONException, NetworkException {
        request = params[0];
        String url = request.toUrl();
        String responseString = HttpClient.getInstance().get(request.toUrl());
        DebugUtils.logAssert("ShortCodeTask", "url=" + url);
        DebugUtils.logAssert("ShortCodeTask", "response=" + responseString);
        // A null or empty reply is thrown as a NetworkException instead of being handed to the
        // JSON parser.
        if (TextUtils.isEmpty(responseString)) {
            throw new NetworkException();
        }
        return new ShortCodeResponse(responseString);
    }
}
