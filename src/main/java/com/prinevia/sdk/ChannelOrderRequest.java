/*
 * Holds the four values a channel order needs and turns them into the URL and form parameters that
 * ApiFetchTask sends. Call the setters before getHttpParams, because a field that was never set is
 * put into the list with a null value.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelOrderRequest extends ApiRequest {

    private String securityCode;
    private String serialId;
    private String channelId;
    private String deviceId;

    @Override
    public String getBaseUrl() {
        // apiBaseUrl comes from ApiRequest, and the fixed path is appended to it as is.
        return apiBaseUrl + "/api/order/channelOrder.htm";
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // A new list is built on each call, in a fixed order: channelId, serialId, deviceId, sc,
        // and then the language read at call time.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("channelId", channelId));
        params.add(new BasicNameValuePair("serialId", serialId));
        params.add(new BasicNameValuePair("deviceId", deviceId));
        // The security code goes out under the short key sc, not under its field name.
        params.add(new BasicNameValuePair("sc", securityCode));

        /**
         * 语言
         *
         * @see Utils#getLanguage()
         */
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
