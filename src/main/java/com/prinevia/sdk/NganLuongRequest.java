/*
 * Holds the fields of one card top-up and turns them into form parameters for a post to baseUrl.
 * Setters fill the fields, getBaseUrl gives the target, and getHttpParams lists the parameters in
 * a fixed order, computing the merchant password hash as it does so.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NganLuongRequest extends ApiRequest {
    private String func;
    private String version;
    private String merchantId;
    private String merchantAccount;
    /**
     * Overwritten each time getHttpParams runs, so a value passed to the setter lasts only until
     * the parameters are built.
     */
    private String merchantPasswordHash;
    private String pinCard;
    private String cardSerial;
    private String typeCard;
    private String refCode;
    private String clientFullName;
    private String clientEmail;
    private String clientMobile;
    /**
     * Plain merchant password; it is never listed as a parameter itself, only folded into the
     * hash.
     */
    private String password;
    private String baseUrl;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public void setMerchantPasswordHash(String merchantPasswordHash) {
        this.merchantPasswordHash = merchantPasswordHash;
    }

    public void setPinCard(String pinCard) {
        this.pinCard = pinCard;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public void setTypeCard(String typeCard) {
        this.typeCard = typeCard;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    public void setClientFullName(String clientFullName) {
        this.clientFullName = clientFullName;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public void setClientMobile(String clientMobile) {
        this.clientMobile = clientMobile;
    }

    @Override
    public String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Every field is added even when null, and the list order is the order of the posted form.
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        httpParams.add(new BasicNameValuePair("func", this.func));
        httpParams.add(new BasicNameValuePair("version", this.version));
        httpParams.add(new BasicNameValuePair("merchant_id", this.merchantId));
        httpParams.add(new BasicNameValuePair("merchant_account", this.merchantAccount));
        // Hash input is merchantId, a pipe and password; a null becomes the text "null" there, so
        // merchant 7 with no password hashes "7|null".
        merchantPasswordHash = Utils.md5(this.merchantId + "|" + this.password);

        httpParams.add(new BasicNameValuePair("merchant_password", merchantPasswordHash));
        httpParams.add(new BasicNameValuePair("pin_card", this.pinCard));
        httpParams.add(new BasicNameValuePair("card_serial", this.cardSerial));
        httpParams.add(new BasicNameValuePair("type_card", this.typeCard));
        httpParams.add(new BasicNameValuePair("ref_code", this.refCode));
        httpParams.add(new BasicNameValuePair("client_fullname", this.clientFullName));
        httpParams.add(new BasicNameValuePair("client_email", this.clientEmail));
        httpParams.add(new BasicNameValuePair("client_mobile", this.clientMobile));

        return httpParams;
    }
}
