/*
 * Builds the password-change request from user name, old password and new password, each sent only
 * when set, then the language. The setter is named setUsername, but the form key is userName. The
 * values go exactly as given.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdatePasswordRequest extends ApiRequest {
	private String userName;
	private String oldPassword;
	private String newPassword;


	public void setUsername(String userName) {
		this.userName = userName;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	@Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/account/updatePassword.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (userName != null) {
			params.add(new BasicNameValuePair("userName", userName));
		}
		if (oldPassword != null) {
			params.add(new BasicNameValuePair("oldPassword", oldPassword));
		}
		if (newPassword != null) {
			params.add(new BasicNameValuePair("newPassword", newPassword));
		}
		// The language is always appended, so even a request with no fields set has one parameter.
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}
