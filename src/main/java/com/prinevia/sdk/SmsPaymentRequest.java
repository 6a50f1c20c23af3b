/*
 * Builds the request for the SMS that pays an SMS channel. All eight parameters are always sent,
 * so every setter should be called before getHttpParams.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Asks for the SMS (number and text) that pays an SMS channel. */
public class SmsPaymentRequest extends ApiRequest {
	private String channelCode;
	private String channelName;
	private String channelId;
	private String deviceId;
	/**
	 * Stored as traceCode but sent under the key serialId; the server never sees the name
	 * traceCode.
	 */
	private String traceCode;
	private String mcc;
	private String mnc;

	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setTraceCode(String traceCode) {
		this.traceCode = traceCode;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/sms/getSmsInfo.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// No null checks here, unlike most requests in this package. An unset field still appears
		// as a key, with a null value. Order is fixed: channel fields, device, serialId, mcc, mnc,
		// language.
		params.add(new BasicNameValuePair("channelCode", channelCode));
		params.add(new BasicNameValuePair("channelName", channelName));
		params.add(new BasicNameValuePair("channelId", channelId));
		params.add(new BasicNameValuePair("deviceId", deviceId));
		params.add(new BasicNameValuePair("serialId", traceCode));
		params.add(new BasicNameValuePair("mcc", mcc));
		params.add(new BasicNameValuePair("mnc", mnc));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
