/*
 * Reads a reply shaped {"Response":{"Data":{"RspCode","RspDesc"},"PayMode":{"Val"}}} into code,
 * desc and payMode, during the CodeDescResponse constructor.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOrderResponse extends CodeDescResponse {

    /**
     * This field has no initializer, so the value parseResponse set inside the super constructor
     * is kept; an initializer would reset it afterwards.
     */
    private String payMode;

    public ChannelOrderResponse(String raw) {
        super(raw);
    }

    @Override
    protected void parseResponse(String responseContent) {
        try {
            JSONObject responseJson = new JSONObject(responseContent)
                    .getJSONObject("Response");

            JSONObject dataJson = responseJson.getJSONObject("Data");
            code = dataJson.optString("RspCode");// 返回码
            desc = dataJson.optString("RspDesc");// 返回码描述

            // A missing PayMode throws after code and desc are already set. A missing Response or
            // Data leaves code "" and desc null.
            JSONObject payModeJson = responseJson.getJSONObject("PayMode");
            payMode = payModeJson.optString("Val");
        } catch (JSONException e) {
            // Parse errors are only printed, and the object is still built with whatever fields
            // were already set.
            e.printStackTrace();
        }
    }

}
