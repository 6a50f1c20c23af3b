/*
 * Overrides how CodeDescResponse reads a reply: code is taken as a string and msg is stored in
 * desc.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** {"code":"0","msg":""} */
public class SubmitQuestionResponse extends CodeDescResponse {

	public SubmitQuestionResponse(String raw) {
		super(raw);
	}

	@Override
	protected void parseResponse(String raw) {
		// Invalid JSON is printed and swallowed, so code and desc keep whatever they held before.
		// optString turns a numeric 0 into "0", matching the string form shown above.
		try {
			JSONObject json = new JSONObject(raw);
			code = json.optString("code");
			desc = json.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
