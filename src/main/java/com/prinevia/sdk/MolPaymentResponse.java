/*
 * Parses a payment result reply; getResultCode reports its reason_code as a number.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class MolPaymentResponse {
    public int getResultCode() {
        return this.resultCode;
    }

    private String amount = "0";
    private String serialNo;

    public MolPaymentResponse(String json) {
        parseResponse(json);
    }

    private String pinNo;
    private String mrefId;
    private String merchantId;
    private String orderId;
    private String channel;
    private String transDateTime;
    private String cusId;
    private String gameId;
    private String signature;
    private String cardNo;
    /**
     * The fallback result. It stays in place when the JSON is invalid or reason_code is missing or
     * not numeric.
     */
    private int resultCode = 999;

    /**
     * All field initializers run before the constructor body calls this method, so the defaults
     * above are in place before parsing starts.
     */
    public void parseResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String reason_code = obj.getString("reason_code");
            this.resultCode = 999;
            try {
                this.resultCode = Integer.parseInt(reason_code);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Any non-zero code stops parsing here, leaving amount at "0" and every other field
            // null.
            if (this.resultCode != 0) {
                return;
            }
            // Each getString throws when its key is missing. A partial reply therefore keeps the
            // fields read before the missing key, leaves the rest unset, and keeps resultCode at
            // 0.
            this.amount = obj.getString("amount");
            this.serialNo = obj.getString("serial_no");
            this.pinNo = obj.getString("pin_no");
            this.mrefId = obj.getString("mref_id");
            this.merchantId = obj.getString("merchantid");
            this.orderId = obj.getString("orderid");
            this.channel = obj.getString("channel");
            this.transDateTime = obj.getString("transdatetime");
            this.cusId = obj.getString("cus_id");
            this.gameId = obj.getString("gameid");
            this.signature = obj.getString("signature");
            this.cardNo = obj.getString("cardno");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
