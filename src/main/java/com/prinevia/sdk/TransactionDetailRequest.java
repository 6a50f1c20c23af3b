/*
 * Builds the request for one order's transaction detail. It sends the order id only when set, and
 * always appends the language last. Set the order id before getHttpParams builds the list.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransactionDetailRequest extends ApiRequest {
	private String orderId;


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/getTransactionDetail.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (orderId != null) {
			params.add(new BasicNameValuePair("orderId", orderId));
		}
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
