/*
 * Describes the card-token request: the endpoint is a fixed path appended to the inherited
 * apiBaseUrl, and the only query parameter is the current language from Utils.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindCardTokenRequest extends ApiRequest {

    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/api/creditCard/getBandingCardToken.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return paramList;
    }
}
