/*
 * Reports a status code for an order to the updateOrderSdkStatus endpoint under apiBaseUrl, signed
 * with CryptoUtil.sign over orderId and status. Set orderId and status before calling
 * generateSign, because the sign is taken from their values at that moment.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderSdkStatusRequest extends ApiRequest {

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    private String orderId;
    private int status;
    private String reason;

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String getBaseUrl() {
        return apiBaseUrl+"/api/order/updateOrderSdkStatus.htm";

    }

    private String sign;

    public void generateSign(String secret) {
        // The two values are joined without a separator, so order "A1" with status 3 signs "A13".
        String param = orderId + status;
        try {
            sign = CryptoUtil.sign(param, secret);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("orderId", orderId));
        pairs.add(new BasicNameValuePair("status", String.valueOf(status)));
        if (!TextUtils.isEmpty(reason)) {
            pairs.add(new BasicNameValuePair("reason", reason));
        }
        pairs.add(new BasicNameValuePair("sign", sign));
        return pairs;
    }
}
