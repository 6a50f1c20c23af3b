/*
 * Holds the fields of a card-bind call and turns them into form parameters for the bandingCard
 * path under apiBaseUrl, adding the current language from Utils on every call. The setters must
 * run before getHttpParams is called, because it reads whatever the fields hold at that moment. A
 * bindType that was never set goes out as "0".
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindCardRequest extends ApiRequest {
	
	private String cardInfo;
	private String password;
	private String cyUserId;
	private int bindType;//1为永不需要密码，2为30分钟内免密码，3为每次都需要密码

	@Override
	public String getBaseUrl() {
		return apiBaseUrl +"/api/creditCard/bandingCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardInfo", cardInfo));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		// The int code is sent as its decimal string, e.g. 2 becomes "2".
		params.add(new BasicNameValuePair("type", String.valueOf(bindType)));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}

	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setBindType(int bindType) {
		this.bindType = bindType;
	}
}
