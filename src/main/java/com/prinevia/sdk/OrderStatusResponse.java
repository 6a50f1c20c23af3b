/*
 * Parses an order-status reply into fields and answers whether the order counts as paid or
 * consumed. The numeric status is mapped to a PaymentState through PaymentStateMap.stateMap, and
 * "paid" means the excess, full or part state. A code of -1 logs an entry and stops parsing, so
 * every other field keeps its default.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusResponse {
	private int code;
	private String msg;
	private String orderId;
	private String cpOrderId;
	private String merchantId;
	private String appId;
	private double receivedAmount;
	private String receivedCurrency;
	private int partPay;
	private String productName;
	private String productDetail;
	private String deviceDetail;
	private String cpOrderTime;
	private int status;
	private int consumeStatus;
	private String cpNotifyUrl;
	private String cpReturnUrl;
    private double rate;

	public double getRate() {
		return rate;
	}
    public int getCode(){
    	return code;
    }
	public double getReceivedAmount() {
		return receivedAmount;
	}

	public String getReceivedCurrency() {
		return receivedCurrency;
	}

	public PaymentState getPaymentState() {
		// Returns null for any status the map has no entry for, which isPaid treats as unpaid.
		return PaymentStateMap.stateMap.get(status);
	}

	public boolean isPaid() {
		PaymentState state =getPaymentState();
		return state == PaymentState.STATUS_EXCESS || state == PaymentState.STATUS_FULL || state == PaymentState.STATUS_PART;
	}

	public OrderStatusResponse(String response) throws JSONException {
		JSONObject root = new JSONObject(response);
		code = root.optInt("code");
		// The reply is logged through LogCollector as entry 104 with "(code:-1)", and nothing else
		// is read.
		if (code == -1) {
			LogEntry entry = new LogEntry(104);
			entry.addParam(LogParam.ExceptionMsg, "(code:" + code + ")");
			LogCollector.getInstance().addEntry(entry);
			return;
		}
		msg = root.optString("msg");
		JSONObject data = root.optJSONObject("data");
		// A missing data object is replaced by an empty one, so each opt call returns its default:
		// an empty string, 0, or NaN for doubles.
		if (data == null) {
			data = new JSONObject();
		}
		orderId = data.optString("orderId");
		cpOrderId = data.optString("cpOrderId");
		merchantId = data.optString("merchantId");
		appId = data.optString("appId");
		receivedAmount = data.optDouble("receivedAmount");
		receivedCurrency = data.optString("receivedCurrency");
		// Falls back to the "currency" key when "receivedCurrency" is absent or empty.
		if (TextUtils.isEmpty(receivedCurrency)) {
			receivedCurrency = data.optString("currency");
		}
		partPay = data.optInt("partPay");
		productName = data.optString("productName");
		productDetail = data.optString("productDetail");
		deviceDetail = data.optString("deviceDetail");
		cpOrderTime = data.optString("cpOrderTime");
		status = data.optInt("status");
		consumeStatus = data.optInt("consumeStatus");

		cpNotifyUrl = data.optString("cpNotifyUrl");
		cpReturnUrl = data.optString("cpReturnUrl");
		rate = data.optDouble("rate");

	}
    public boolean isConsumed(){
		return consumeStatus == 2;
	}

}
