/*
 * Holds one transaction record as strings read from a JSON object, built from both search and
 * detail replies. setDetail copies a detail's fields over a listed item but keeps the item's own
 * orderId, so a list entry can be filled in from a later detail call.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/** An order of the user's transaction records. */
public class TransactionItem implements Serializable {
	private String orderId;
	private String goodsName;
	private String appName;
	private String amount;
	private String currency;
	private String state;
	private String paymentTime;
	private String totalTokens;
	private String baseTokens;

	/**
	 * A missing key becomes an empty string, except amount, totalTokens and baseTokens, which
	 * become "0" when absent.
	 */
	public TransactionItem(JSONObject json) {
		orderId = json.optString("orderId");
		goodsName = json.optString("goodsName");
		appName = json.optString("appName");
		amount = json.optString("amount", "0");
		currency = json.optString("currency");
		state = json.optString("state");
		paymentTime = json.optString("paymentTime");
		totalTokens = json.optString("totalTokens", "0");
		baseTokens = json.optString("baseTokens", "0");
	}

	/** Takes the detail's values over this item's. */
	public void setDetail(TransactionItem detail) {
		// A null detail leaves every field as it was.
		if (detail == null) {
			return;
		}
		goodsName = detail.goodsName;
		appName = detail.appName;
		amount = detail.amount;
		currency = detail.currency;
		state = detail.state;
		paymentTime = detail.paymentTime;
		totalTokens = detail.totalTokens;
		baseTokens = detail.baseTokens;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getAppName() {
		return appName;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getState() {
		return state;
	}

	public String getPaymentTime() {
		return paymentTime;
	}

	public String getTotalTokens() {
		return totalTokens;
	}

	public String getBaseTokens() {
		return baseTokens;
	}
}
