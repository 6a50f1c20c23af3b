/*
 * Collects the order context needed for the getChannels endpoint under apiBaseUrl, signs part of
 * it, and turns it into form parameters. Callers fill the fields through the setters, then call
 * generateSign with the app key, then read getHttpParams. The sign is taken from the field values
 * at the moment generateSign runs, so a setter called afterwards leaves a stale sign.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelsRequest extends ApiRequest {
    @Override
    public String getBaseUrl() {
        return apiBaseUrl + "/api/order/getChannels.htm";
    }

    private String cyUserId;//cy平台用户id
    private String appId;//应用id

    private String countryCode;

    private double receivableAmount;//应收金额
    private String currency;//cy支持的货币类型
    /**
     * Defaults to 128 and is always sent, even when never set.
     */
    private int logoSize = 128;
    private String sign;

    public void setLogoSize(int logoSize) {
        this.logoSize = logoSize;
    }

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setReceivableAmount(double receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * Joins appId, cyUserId, receivableAmount, currency, countryCode, oid and the key with no
     * separators, then hashes the result with Utils.md5. Unset strings join as "null". For
     * example, appId "a1", user "u7", amount 10, currency "USD", country "US", oid "o1" and key
     * "k" hash the text "a1u710.0USDUSo1k".
     */
    public void generateSign(String appkey) {
        sign = Utils.md5(appId + cyUserId + receivableAmount + currency + countryCode + oid + appkey);
    }

    private String oid;
    private String to;
    /**
     * Starts at 1 and is sent as decimal text.
     */
    private int deviceType = 1;
    private String version;
    private String sdkVersion;
    private String phoneNum;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("cyUserId", cyUserId));
        pairs.add(new BasicNameValuePair("appId", appId));
        pairs.add(new BasicNameValuePair("countryCode", countryCode));
        // String.valueOf turns 10 into "10.0", the same text the sign uses.
        pairs.add(new BasicNameValuePair("receivableAmount", String.valueOf(receivableAmount)));
        pairs.add(new BasicNameValuePair("to", to));
        // phoneNum is the only optional value. It is left out when null or empty, while every
        // other unset field is added with a null value.
        if (!TextUtils.isEmpty(phoneNum)) {
            pairs.add(new BasicNameValuePair("phoneNum", phoneNum));
        }
        pairs.add(new BasicNameValuePair("currency", currency));
        pairs.add(new BasicNameValuePair("sign", sign));
        pairs.add(new BasicNameValuePair("version", version));
        pairs.add(new BasicNameValuePair("sdkVersion", sdkVersion));
        pairs.add(new BasicNameValuePair("oid", oid));
        pairs.add(new BasicNameValuePair("deviceType", String.valueOf(deviceType)));
        pairs.add(new BasicNameValuePair("logoSize", String.valueOf(logoSize)));
        pairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return pairs;
    }

}
