/*
 * Queries an order at the query endpoint under apiBaseUrl. generateSign only returns the hash and
 * does not store it, so callers must pass its result back through setSign before getHttpParams.
 * serialId is sent only when it is non-empty.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderQueryRequest extends ApiRequest {
    private String orderId;
    private String sign;
    private String oid;
    private String appId;
    private String serialId;
    public void setOid(String oid) {
        this.oid = oid;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    /**
     * Hashes "orderId=<orderId>&oid=<oid>" with the key appended directly, so orderId "9", oid "x"
     * and key "k" hash the text "orderId=9&oid=xk". Null ids appear as "null".
     */
    public String generateSign(String appkey) {
        StringBuilder sb = new StringBuilder();
        sb.append("orderId=").append(orderId);
        sb.append("&oid=").append(oid);
        sb.append(appkey);
        return Utils.md5(sb.toString());
    }

    /**
     * Only defers to ApiRequest.toUrl, so the result is unchanged.
     */
    @Override
    public String toUrl() {
        return super.toUrl();
    }

    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/api/order/query.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("orderId", orderId));
        pairs.add(new BasicNameValuePair("appId", appId));
        pairs.add(new BasicNameValuePair("oid", oid));
        pairs.add(new BasicNameValuePair("sign", sign));
        if (!TextUtils.isEmpty(serialId)) {
            pairs.add(new BasicNameValuePair("serialId", serialId));
        }
        pairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return pairs;
    }
}
