/*
 * Device-info upload request whose public fields, filled by DeviceInfoTask, are serialised by
 * toString into the JSON body posted to the order log endpoint. The layout mirrors
 * LogCollector.toJson: identity fields sit at top level and a single operation object sits inside
 * the operations array.
 */
package com.prinevia.sdk;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLogRequest extends ApiRequest {
	public String appId = "";
	public String deviceId = "";
	public String macAddress = "";
	public String imei = "";
	public String osVersion = "";
	public String countryCode = "";
	public String network = "";
	public String screenSize = "";
	public String pixelScale = "";
	public String deviceBand = "";
	/**
	 * timeZone has no default, so when left null JSONObject.put drops the tz key.
	 */
	public String timeZone;
	public long clientTime;
	public String deviceModel = "";

    @Override
	public String getBaseUrl() {
		return apiBaseUrl + "/api/order/log.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		// Returns null; this request travels only as a JSON body from toString.
		return null;
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(LogKey.AppId.getCode(), appId);
			jo.put(LogKey.DeviceId.getCode(), deviceId);
			jo.put(LogKey.MacAddress.getCode(), macAddress);
			jo.put(LogKey.IMEI.getCode(), imei);
			jo.put(LogParam.CountryCode.getCode(), countryCode);

			JSONObject jobj = new JSONObject();
			// 100 is written as the operation type under the tp key.
			jobj.put(LogKey.OPerateType.getCode(), 100);
			jobj.put(LogKey.OSVersion.getCode(), osVersion);
			jobj.put(LogKey.Network.getCode(), network);
			jobj.put(LogKey.ScreenSize.getCode(), screenSize);
			jobj.put(LogKey.PixelScale.getCode(), pixelScale);
			jobj.put(LogKey.DeviceBand.getCode(), deviceBand);
			jobj.put(LogKey.TimeZone.getCode(), timeZone);
			jobj.put(LogKey.ClientTime.getCode(), clientTime);
			jobj.put(LogKey.DeviceModel.getCode(), deviceModel);

			JSONArray ja = new JSONArray();
			ja.put(jobj);
			jo.put(LogKey.Operations.getCode(), ja);
		}
		catch(JSONException e) {
			// A JSON error is only printed, and the partly built object is still returned.
			e.printStackTrace();
		}

		return jo.toString();
	}
}
