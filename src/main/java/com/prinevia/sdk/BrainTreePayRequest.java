/*
 * Builds the parameters for a payment with a card the user already has on file. Callers fill the
 * fields through setters; getBaseUrl appends a fixed path to apiBaseUrl, and getHttpParams turns
 * the fields into name/value pairs. BrainTreePayTask sends the result of toUrl() on this request
 * as an HTTP GET.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BrainTreePayRequest extends ApiRequest {

	private int type;
	private String cardInfo;
	private String password;
	private String cardId;
	private String channelId;
	private String serialId;
	private double amount;
	private String currency;

	/**
	 * Held only for callers: getHttpParams does not send it.
	 */
	private boolean rememberCard = false;

	public void setRememberCard(boolean value) {
		rememberCard = value;
	}

	public boolean isRememberCard() {
		return rememberCard;
	}

	public void setType(int value) {
		type = value;
	}
	
	public String getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(String value) {
		cardInfo = value;
	}
	
	public void setPassword(String value) {
		password = value;
	}
	
	public void setCardId(String value) {
		cardId = value;
	}
	
	public void setChannelId(String value) {
		channelId = value;
	}
	
	public void setSerialId(String value) {
		serialId = value;
	}
	
	public void setAmount(double value) {
		amount = value;
	}
	
	public void setCurrency(String value) {
		currency = value;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/creditCard/brainTreePay.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		// The three card fields are added only when non-empty. For example, a payment made while
		// the password area is hidden sends no password key at all.
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("type", String.valueOf(type)));
		if(!TextUtils.isEmpty(cardInfo)) {
			paramList.add(new BasicNameValuePair("cardInfo", cardInfo));
		}
		if(!TextUtils.isEmpty(password)) {
			paramList.add(new BasicNameValuePair("password", password));
		}
		if(!TextUtils.isEmpty(cardId)) {
			paramList.add(new BasicNameValuePair("cardId", cardId));
		}
		
		// These keys are added on every call, whatever their values, after the optional card keys.
		paramList.add(new BasicNameValuePair("channelId", channelId));
		paramList.add(new BasicNameValuePair("serialId", serialId));
		// String.valueOf(double) always keeps a decimal part: 9.9 gives "9.9" and 10 gives "10.0".
		paramList.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		paramList.add(new BasicNameValuePair("currency", currency));
		paramList.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return paramList;
	}

}
