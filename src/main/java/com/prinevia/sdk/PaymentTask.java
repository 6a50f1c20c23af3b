package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentTask extends BaseAsyncTask<PaymentRequest2, Void, PaymentResponse3> {
    private static final String TAG = PaymentTask.class.getName();

    public PaymentTask(Context context) {
        super(context);
    }

    protected PaymentResponse3 requestPayment(Object... params)
            throws IOException, JSONException, NetworkException {
        PaymentRequest2 request = (PaymentRequest2) params[0];
        String url = request.toUrl();
        DebugUtils.v(TAG, "url="+url);
        String json = HttpClient.getInstance().get(url);
        PaymentResponse3 response = new PaymentResponse3(json);
        DebugUtils.v(TAG, "response="+json);
        return response;
    }

    @Override
    protected PaymentResponse3 performRequest(PaymentRequest2... params)
            throws IOException, JSONException, NetworkException {
        return requestPayment(params);
    }
}
