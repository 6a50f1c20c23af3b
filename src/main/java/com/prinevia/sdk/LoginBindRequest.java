/*
 * Holds the fields for the login-bind call, whose path is appended to the inherited apiBaseUrl.
 * getHttpParams sends the temporary user id, user name, password and device language as form
 * pairs, in that order.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginBindRequest extends ApiRequest {

	private String tempUserId;
	private String userName;
	private String password;
	
	public void setTempUserId(String tempUserId) {
		this.tempUserId = tempUserId;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Sent exactly as given; LoginFragment passes the password already encrypted with the config
	 * key.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/virtualcoin/loginBind.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("tempUserId", tempUserId));
		nvps.add(new BasicNameValuePair("userName", userName));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return nvps;
	}

}
