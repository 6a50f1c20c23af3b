/*
 * Runs a MolPaymentRequest through BaseAsyncTask by issuing a GET on the URL the request builds
 * and wrapping the reply text in a MolPaymentResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentTask extends BaseAsyncTask<MolPaymentRequest, Void, MolPaymentResponse> {
    private static final String TAG = PaymentTask.class.getName();

    public PaymentTask(Context context) {
        super(context);
    }

    protected MolPaymentResponse requestPayment(Object... params)
            throws IOException, JSONException, NetworkException {
        // Only the first parameter is used, and unlike NganLuongTask the reply text is passed on
        // with no emptiness check here.
        MolPaymentRequest request = (MolPaymentRequest) params[0];
        String url = request.toUrl();
        DebugUtils.v(TAG, "url="+url);
        String json = HttpClient.getInstance().get(url);
        MolPaymentResponse response = new MolPaymentResponse(json);
        DebugUtils.v(TAG, "response="+json);
        return response;
    }

    @Override
    protected MolPaymentResponse performRequest(MolPaymentRequest... params)
            throws IOException, JSONException, NetworkException {
        return requestPayment(params);
    }
}
