/*
 * Background task that posts one JSON log payload, passed as the first execute argument, to the
 * LogRequest's base URL. An empty reply becomes a SERVER_ERROR NetworkException. The built request
 * is kept in a protected field so an onError override can write it to the cache.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class AnalyzeTask extends BaseAsyncTask<String, Void, Void> {

    protected LogRequest request;

    public AnalyzeTask(Context c) {
        super(c);
    }

    @Override
    protected Void performRequest(String... params) throws IOException,
            JSONException, NetworkException {

        request = new LogRequest(params[0]);
        DebugUtils.logAssert("AnalyzeTask", "response="+request.toString());
        String s = HttpClient.getInstance().post(context, request.getBaseUrl(), request.toString());
        DebugUtils.logAssert("AnalyzeTask", "response="+s);

        if (TextUtils.isEmpty(s)) {
            throw new NetworkException(NetworkException.ErrorCode.SERVER_ERROR);
        }

        return null;
    }

}
