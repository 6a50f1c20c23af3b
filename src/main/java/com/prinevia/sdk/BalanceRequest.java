/*
 * Builds the form parameters for the getBalance endpoint under apiBaseUrl. It always sends the
 * user id and the current language from Utils, and sends the currency only when one is set.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BalanceRequest extends ApiRequest {
    /**
     * Both fields default to the empty string. An unset cyUserId is therefore sent as an empty
     * value rather than null, and an unset currency is left out entirely.
     */
    private String cyUserId = "";
    private String currency = "";
    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/api/account/getBalance.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("cyUserId", cyUserId));
        if (!TextUtils.isEmpty(currency)){
            pairs.add(new BasicNameValuePair("currency", currency));
        }
        pairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return pairs;
    }
}
