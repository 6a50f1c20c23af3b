/*
 * Collects the filters for the top-up channel list call; getBaseUrl and getHttpParams then turn
 * them into the endpoint and the form parameters.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelListRequest extends ApiRequest {
	private String country;
	private String currency;
	private String type;
	private String mccMnc;
	private String phoneNumber;
	private int logoSize;
	private String language;


	public void setCountry(String country) {
		this.country = country;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMccMnc(String mccMnc) {
		this.mccMnc = mccMnc;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setLogoSize(int logoSize) {
		this.logoSize = logoSize;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String getBaseUrl() {
		// apiBaseUrl comes from ApiRequest, and the path is appended to it as is.
		return apiBaseUrl + "/api/virtualcoin/getRechargeChannels.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		// String filters that were never set are left out, but logoSize and language are always
		// added. For example, country "TH", currency unset and logoSize 96 give country=TH,
		// logoSize=96 and language, in that order.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (country != null) {
			params.add(new BasicNameValuePair("country", country));
		}
		if (currency != null) {
			params.add(new BasicNameValuePair("currency", currency));
		}
		if (type != null) {
			params.add(new BasicNameValuePair("type", type));
		}
		if (mccMnc != null) {
			params.add(new BasicNameValuePair("mccMnc", mccMnc));
		}
		if (phoneNumber != null) {
			params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		}
		// logoSize is a primitive, so it has no unset case; a logoSize never set is sent as "0".
		params.add(new BasicNameValuePair("logoSize", String.valueOf(logoSize)));
		params.add(new BasicNameValuePair("language", language));
		return params;
	}
}
