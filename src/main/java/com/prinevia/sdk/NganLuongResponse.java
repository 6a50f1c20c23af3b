/*
 * Parses a pipe-delimited reply into thirteen text fields, of which only the result code and
 * balance can be read.
 */
package com.prinevia.sdk;

public class NganLuongResponse {
    private String resultCode = "";
    private String orderRef = "";
    private String merchantId = "";
    private String mrefId = "";
    private String cardCode = "";
    private String pinCode = "";
    private String serialNo = "";
    private String channelCode = "";
    private String transTime = "";
    private String cusId = "";
    private String balance = "";
    private String signature = "";
    private String extraInfo = "";

    public String getResultCode() {
        return resultCode;
    }

    public String getBalance() {
        return balance;
    }
    public NganLuongResponse(String json){
        parseResponse(json);
    }

    private void parseResponse(String json) {
        // The limit of 13 keeps further pipes inside the last field; fewer than 13 fields throws
        // ArrayIndexOutOfBoundsException, so "00|a" fails at list[2].
        String[] list = json.split("\\|", 13);
        this.resultCode = list[0];
        this.orderRef = list[1];
        this.merchantId = list[2];
        this.mrefId = list[3];
        this.cardCode = list[4];
        this.pinCode = list[5];
        this.serialNo = list[6];
        this.channelCode = list[7];
        this.transTime = list[8];
        this.cusId = list[9];
        this.balance = list[10];
        this.signature = list[11];
        this.extraInfo = list[12];
    }
}
