/*
 * Parses a user-token reply; data gives the wallet user id (key cyUserId, returned by getUserId),
 * the name and the channel type. Without data all three stay null. A data object that lacks a key
 * gives an empty string for that field instead.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** {"code":0,"data":{"cyUserId","userName","channelType"}} */
public class UserTokenResult extends ApiResponse {
	private String userId;
	private String userName;
	private String channelType;

	public UserTokenResult(String json) throws JSONException {
		super(json);
		JSONObject data = new JSONObject(json).optJSONObject("data");
		if (data != null) {
			userId = data.optString("cyUserId");
			userName = data.optString("userName");
			channelType = data.optString("channelType");
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getChannelType() {
		return channelType;
	}
}
