/*
 * Parses the short-code reply: the top-level code and msg, plus the shortcode and keyword from the
 * nested data object; it is Serializable so PaymentWaitDialog can keep it in saved state.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCodeResponse implements Serializable {

    private int code;
    private String msg;
    private String shortCode;
    private String keyword;

    public int getCode() {
        return code;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getKeyword() {
        return keyword;
    }

    public ShortCodeResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.code = jsonObject.optInt("code");
        this.msg = jsonObject.optString("msg");
        JSONObject dataObj = jsonObject.optJSONObject("data");
        // A missing or non-object data falls back to an empty object, so shortCode and keyword
        // become empty strings instead of failing.
        if (dataObj == null) {
            dataObj = new JSONObject();
        }
        this.shortCode = dataObj.optString("shortcode");
        this.keyword = dataObj.optString("keyword");
    }
}
