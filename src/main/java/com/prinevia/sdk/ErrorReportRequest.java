/*
 * Sends an error code and message to the monitorUrl inherited from ApiRequest rather than to a
 * path under apiBaseUrl. The code is set at construction. The message is added even if never set,
 * in which case the pair carries a null value.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ErrorReportRequest extends ApiRequest {

    private String errorCode;
    private String errorMsg;

    public ErrorReportRequest(String errorCode) {
        this.setErrorCode(errorCode);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String getBaseUrl() {
        return monitorUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("errorCode", errorCode));
        pairs.add(new BasicNameValuePair("errorMsg", errorMsg));

        return pairs;
    }
}
