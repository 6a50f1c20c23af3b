/*
 * Requests messages for an app and country from the getMessage endpoint under apiBaseUrl, sending
 * appId, the current language and countryCode.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessageRequest extends ApiRequest implements Serializable {
    private String appId;
    private String countryCode;
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/message/getMessage.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("appId", appId));
        // The key here is "langue", where the other requests use "language"; renaming it changes
        // what the endpoint receives.
        pairs.add(new BasicNameValuePair("langue", Utils.getLanguage()));
        pairs.add(new BasicNameValuePair("countryCode", countryCode));

        return pairs;
    }
}
