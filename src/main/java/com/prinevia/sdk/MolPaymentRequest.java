/*
 * Builds the signed form for a card payment, sent to a URL the caller gives at construction. The
 * setters fill the fields, and getHttpParams turns them into pairs and appends an MD5 signature.
 * The signature is computed again on every call, so values changed between calls are reflected in
 * it.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MolPaymentRequest extends ApiRequest {
    private static final String TAG = MolPaymentRequest.class.getName();
    private String baseUrl;
    private String merchantId;
    private String mrefId;
    private String gameId;
    private String cusId;
    private String channel;
    private String serialNo;
    private String pinNo;
    private String backUrl;
    private String extraParamName;
    private String extraParamValue;
    private String signatureSecret;

    public MolPaymentRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        // The extra pair comes first, ahead of all the fixed fields.
        httpParams.add(new BasicNameValuePair(this.extraParamName,
                this.extraParamValue));
        httpParams.add(new BasicNameValuePair("merchantid", this.merchantId));
        httpParams.add(new BasicNameValuePair("mref_id", this.mrefId));
        httpParams.add(new BasicNameValuePair("gameid", this.gameId));
        httpParams.add(new BasicNameValuePair("cus_id", this.cusId));
        httpParams.add(new BasicNameValuePair("channel", this.channel));
        httpParams.add(new BasicNameValuePair("language", Utils.getLanguage()));
        // serial_no is sent only when non-empty, so both null and "" are left out.
        if (!TextUtils.isEmpty(serialNo)) {
            httpParams.add(new BasicNameValuePair("serial_no", this.serialNo));
        }
        // For the "12call" channel the PIN is sent as cardno; every other channel receives it as
        // pin_no.
        if (channel.equals("12call")) {
            httpParams.add(new BasicNameValuePair("cardno", this.pinNo));
        } else {
            httpParams.add(new BasicNameValuePair("pin_no", this.pinNo));
        }
        httpParams.add(new BasicNameValuePair("back_url", this.backUrl));
        // String concatenation turns an unset part into "null". With merchant "M1", ref "R9" and
        // secret "S", the signed text is "M1R9S"; with no secret set, it is "M1R9null". The secret
        // itself is never added as a parameter.
        String message = this.merchantId + this.mrefId + this.signatureSecret;
        // the signing secret is left out of the log
        DebugUtils.v(TAG, "message=" + this.merchantId + this.mrefId);
        String signature = Utils.md5(message);
        httpParams.add(new BasicNameValuePair("signature", signature));
        return httpParams;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMrefId(String mrefId) {
        this.mrefId = mrefId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setCusId(String cusId) {
        this.cusId = cusId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setPinNo(String pinNo) {
        this.pinNo = pinNo;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    public void setExtraParam(String paramName, String paramValue) {
        this.extraParamName = paramName;
        this.extraParamValue = paramValue;
    }

    public void setSignatureSecret(String secret) {
        this.signatureSecret = secret;
    }
}
