/*
 * Parses the SMS-payment reply in its constructor and exposes the result code and the four data
 * strings unchanged. Invalid JSON throws JSONException.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** The SMS that pays an SMS channel: {"code":0,"data":{"status","phoneNumber","smsContent","infos"}}. */
public class PaymentResponse implements Serializable {
	private int resultCode;
	private String status;
	private String phoneNumber;
	private String smsContent;
	private String infos;

	public PaymentResponse(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		// The default -1 ensures a reply without a numeric code never reads as 0.
		resultCode = root.optInt("code", -1);
		JSONObject data = root.optJSONObject("data");
		// Without data, the four strings stay null. With data, each missing key becomes "" through
		// optString.
		if (data != null) {
			status = data.optString("status");
			phoneNumber = data.optString("phoneNumber");
			smsContent = data.optString("smsContent");
			infos = data.optString("infos");
		}
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getStatus() {
		return status;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public String getInfos() {
		return infos;
	}
}
