/*
 * Serializable holder for an order's IDs, device ID, security code, language, product name, and
 * return and callback URLs. Most fields can only be set here. Only serialId, channelId, deviceId
 * and returnUrl have getters, so the other values are kept only for serialization.
 */
package com.prinevia.sdk;

import java.io.Serializable;

public class PaymentOrder implements Serializable {

    private String orderId;
    private String serialId;

    private String channelId;

    /**
     * 设备编号
     */
    private String deviceId;

    /**
     * Set through setSc. No getter in this class reads it back.
     */
    private String sc;

    /**
     * 语言
     */
    private String language;

    /**
     * 产品名称
     */
    private String productName;
    private String returnUrl;
    /**
     * Unlike returnUrl, this value has a setter and no getter.
     */
    private String callbackUrl;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
