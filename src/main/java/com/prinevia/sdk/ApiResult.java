/*
 * Holds the code, msg and data strings of a JSON reply; only the code can be read from outside.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult {
    private String code;
    private String msg;
    private String data;

    public String getCode() {
        return code;
    }

    public ApiResult(String json) {
        try {
            JSONObject object = new JSONObject(json);
            code = object.getString("code");
            msg = object.getString("msg");
            data = object.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
