/*
 * Turns a JSON reply body into a numeric code and a message, parsing once in the constructor;
 * isSuccess treats only code 0 as success.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public ApiResponse(String json){
        parse(json);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stays -1 when the body is not JSON or has no "code", so isSuccess is false.
     */
    private int code = -1;
    private String message = "";

    private void parse(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            code = jsonObject.optInt("code", -1);
            // A missing "msg" yields an empty string from optString, the same value message keeps
            // when the body fails to parse.
            message = jsonObject.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
