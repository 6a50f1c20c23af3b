/*
 * Holds the fields of the short-code request that PaymentWaitDialog fills in, and turns them into
 * query parameters; unlike the card-token request, its endpoint is whatever base URL the caller
 * sets rather than a path on apiBaseUrl.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayRequest extends ApiRequest {
    private String baseUrl;
    private String amount;
    private String channelId;
    private String countryCode;
    /**
     * Defaults to an empty string so the imsi parameter has a value even when setImsi is never
     * called; the other fields stay null until their setters run.
     */
    private String imsi = "";
    private String serialId;

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Parameters are added in this fixed order, with the language from Utils always last.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("channelId", channelId));
        params.add(new BasicNameValuePair("countryCode", countryCode));
        params.add(new BasicNameValuePair("amount", amount));
        params.add(new BasicNameValuePair("imsi", imsi));
        params.add(new BasicNameValuePair("serialId", serialId));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
