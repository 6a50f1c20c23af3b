/*
 * Sends a serial id, cash value and status to a caller-supplied URL rather than a fixed endpoint.
 * It also adds the operation id from the LogCollector singleton and the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderStatusNotifyRequest extends ApiRequest {
    /**
     * Must be set before the request is used, since getBaseUrl returns it as is, null if unset.
     */
    private String baseUrl;
    public void setBaseUrl(String baseUrl){
        this.baseUrl=baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    private String serialId;
    private String cash;
    private String status;
    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }
    public void setCash(String cash) {
        this.cash = cash;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("serialId", serialId));
        pairs.add(new BasicNameValuePair("cash", cash));
        pairs.add(new BasicNameValuePair("status", status));
        // The oid is read when getHttpParams runs, not when the request is built.
        pairs.add(new BasicNameValuePair("oid", LogCollector.getInstance().operateId));
        pairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return pairs;
    }
}
