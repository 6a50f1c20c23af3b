package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON reply of the form {"code":..,"msg":..}.
 */
public class ApiResponse {
    public ApiResponse(String history){
        parse(history);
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
     * Stays -1 when the body is not JSON, so isSuccess is false and the message is empty. optInt
     * yields 0 for a missing "code", which reads as success.
     */
    private int code = -1;
    private String message = "";

    private void parse(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            code = jsonObject.optInt("code");
            message = jsonObject.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
