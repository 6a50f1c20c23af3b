/*
 * Runs an NganLuongRequest through BaseAsyncTask: performRequest posts the request's parameters to
 * its base URL and parses the reply text into an NganLuongResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NganLuongTask extends BaseAsyncTask<NganLuongRequest, Void, NganLuongResponse> {
    private static final String TAG = NganLuongTask.class.getName();
    /**
     * Holds the request this task last ran, set in requestNganLuong from the first parameter.
     */
    protected NganLuongRequest request;

    public NganLuongTask(Context context) {
        super(context);
    }

    protected NganLuongResponse requestNganLuong(Object... params)
            throws IOException, JSONException, NetworkException {
        this.request = (NganLuongRequest) params[0];
        DebugUtils.v(TAG, "requestUrl=" + this.request.getBaseUrl());
        String responseText = HttpClient.getInstance().post(getContext(), this.request.getBaseUrl(), this.request.getHttpParams());
        DebugUtils.v(TAG, "Nganluong-->json:" + responseText);
        // Null or empty reply text becomes a SERVER_ERROR NetworkException rather than a parse;
        // any other text goes to NganLuongResponse, which throws if fewer than thirteen fields
        // come back.
        if (!TextUtils.isEmpty(responseText)) {
            return new NganLuongResponse(responseText);
        }
        throw new NetworkException(
                NetworkException.ErrorCode.SERVER_ERROR);
    }

    @Override
    protected NganLuongResponse performRequest(NganLuongRequest... params)
            throws IOException, JSONException, NetworkException {
        return requestNganLuong(params);
    }
}
