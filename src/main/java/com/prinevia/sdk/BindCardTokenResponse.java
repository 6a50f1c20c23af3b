/*
 * Parses the card-token reply JSON into a result code and a token; isSuccess is true only for code
 * 0.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardTokenResponse {

    private int code = -1;
    private String token = "";

    public String getToken() {
        return token;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public BindCardTokenResponse(final String jsonString) {
        parseResponse(jsonString);
    }

    private void parseResponse(final String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            // optInt and optString give 0 and an empty string for absent keys, so only a reply
            // that is not valid JSON keeps the initial -1 code and empty token.
            code = jsonObject.optInt("code");
            token = jsonObject.optString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
