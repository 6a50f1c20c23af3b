/*
 * Holds a parsed payment-status reply. The constructor keeps the raw text and, unless it is empty,
 * reads the top-level code and msg and the status, user and consume fields of the data object.
 * isPaid maps status through PaymentStateMap and is true only for STATUS_EXCESS, STATUS_FULL and
 * STATUS_PART.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStatusResponse {

	private int status;
	private String userName;
	private String cyUserId;
	private int consumeStatus;
	private String rawResponse;
	/**
	 * Stays -1 only when no JSON was parsed, that is, on empty or malformed text.
	 */
	private int code = -1;
	private String msg;

	public String getCyUserId() {
		// Treats both an empty id and the literal text "null", which org.json's optString returns
		// for a JSON null, as no id.
		if (TextUtils.isEmpty(cyUserId) || cyUserId.equals("null"))
			return "";
		else
			return cyUserId;
	}

	public String getMsg() {
		return msg;
	}

	public int getCode() {
		return code;
	}

	public PaymentState getPaymentState() {
		return PaymentStateMap.stateMap.get(status);
	}

	public boolean isPaid() {
		PaymentState state = getPaymentState();
		if (state == PaymentState.STATUS_EXCESS
				|| state == PaymentState.STATUS_FULL
				|| state == PaymentState.STATUS_PART) {
			return true;
		}
		return false;
	}

	public PaymentStatusResponse(String response) {
		rawResponse = response;
		if (TextUtils.isEmpty(response)) {
			return;
		}
		parseResponse(response);
	}

	private void parseResponse(String response) {
		JSONObject obj;
		try {
			obj = new JSONObject(response);

			// optInt gives 0 for a missing code. A missing data object is read as an empty one, so
			// status becomes 0 and the string fields become "".
			code = obj.optInt("code");
			JSONObject d = obj.optJSONObject("data");
			if (d == null) {
				d = new JSONObject();
			}

			status = d.optInt("status");
			userName = d.optString("userName");
			cyUserId = d.optString("cyUserId");
			consumeStatus = d.optInt("consumeStatus");
			msg = obj.optString("msg");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
