/*
 * Builds the request for a user's transactions in a date range. cyUserId, startDate and endDate
 * are sent only when set. The dates go as the caller gives them, with no format check here.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransactionSearchRequest extends ApiRequest {
	private String cyUserId;
	private String startDate;
	private String endDate;
	private boolean isCharge;


	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setCharge(boolean isCharge) {
		this.isCharge = isCharge;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/getTransactions.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (cyUserId != null) {
			params.add(new BasicNameValuePair("cyUserId", cyUserId));
		}
		if (startDate != null) {
			params.add(new BasicNameValuePair("startDate", startDate));
		}
		if (endDate != null) {
			params.add(new BasicNameValuePair("endDate", endDate));
		}
		// isCharge is always sent as "true" or "false", and is false when setCharge was never
		// called. The language follows it on every request.
		params.add(new BasicNameValuePair("isCharge", String.valueOf(isCharge)));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
