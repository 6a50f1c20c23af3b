package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ad reply: {"code":0,"data":{"maxShowCount","showTime","ads":[{serialId,channelId,deviceId,returnUrl}]}}. */
public class AdResponse {

	private String maxShowCount;
	private String showTime;
	private List<PaymentOrder> ads = new ArrayList<PaymentOrder>();

	public AdResponse(String json) throws JSONException {
		JSONObject data = new JSONObject(json).getJSONObject("data");
		maxShowCount = data.getString("maxShowCount");
		showTime = data.getString("showTime");
		JSONArray list = data.optJSONArray("ads");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			PaymentOrder ad = new PaymentOrder();
			ad.setSerialId(item.getString("serialId"));
			ad.setChannelId(item.optString("channelId"));
			ad.setDeviceId(item.optString("deviceId"));
			ad.setReturnUrl(item.optString("returnUrl"));
			ads.add(ad);
		}
	}

	public String getMaxShowCount() {
		return maxShowCount;
	}

	public String getShowTime() {
		return showTime;
	}

	public List<PaymentOrder> getAds() {
		return ads;
	}
}
