/*
 * Carries a ready-made JSON log and no form parameters. toString returns the JSON text unchanged,
 * and getBaseUrl gives the log endpoint under apiBaseUrl.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/** An operation log, posted as its JSON text to the log endpoint. */
public class LogRequest extends ApiRequest {

	private final String json;

	public LogRequest(String json) {
		this.json = json;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/order/log.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		return new ArrayList<NameValuePair>();
	}

	@Override
	public String toString() {
		return json;
	}
}
