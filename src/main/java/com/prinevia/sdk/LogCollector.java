/*
 * Process-wide collector that accumulates LogEntry items together with shared identity fields and
 * serialises them into one JSON object for upload. addEntry stamps each entry with time zone and
 * client time. toJson writes the identity fields at top level and the entries as an array of flat
 * objects under the operations key. Entries persist until clearEntries is called.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollector {

	private static LogCollector instance;

	public String appId;
	public String deviceId;
	public String macAddress;
	public String imei;
	public String countryCode;
	public String cyOrderId;
	public String operateId;

	private ArrayList<LogEntry> entries;

	private LogCollector() {
		entries = new ArrayList<LogEntry>();
	}

    public static LogCollector getInstance() {
        if (instance == null) {
            instance = new LogCollector();
        }
        return instance;
    }

	public void addEntry(LogEntry entry) {
		// Stamping here overwrites any TimeZone or ClientTime param the caller set, since the map
		// keeps one value per key.
		entry.addParam(LogKey.TimeZone, Utils.getTimeZone());
		entry.addParam(LogKey.ClientTime, System.currentTimeMillis()+"");
		entries.add(entry);
	}

	public void clearEntries() {
		entries.clear();
	}

	public String toJson() {
		JSONObject jo = new JSONObject();
		try {
			// Fields still null are left out of the output, because JSONObject.put with a null
			// value removes the key.
			jo.put(LogParam.AppId.getCode(), appId);
			jo.put(LogParam.DeviceId.getCode(), deviceId);
			jo.put(LogParam.MacAddress.getCode(), macAddress);
			jo.put(LogParam.IMEI.getCode(), imei);
			jo.put(LogParam.OperateId.getCode(), operateId);
			jo.put(LogParam.CountryCode.getCode(), countryCode);
			jo.put(LogParam.PrineViaOrderId.getCode(), cyOrderId);

			JSONArray ja = new JSONArray();
			for (LogEntry entry : entries) {
				JSONObject jobj = new JSONObject();
				jobj.put(LogKey.OPerateType.getCode(), entry.getCode());

				// Params are copied after the type key, so a param whose key is "tp" would replace
				// the entry code.
				Iterator iter = entry.getParams().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry pair = (Map.Entry) iter.next();
					jobj.put((String)pair.getKey(), (String)pair.getValue());
				}
				ja.put(jobj);
			}
			jo.put(LogKey.Operations.getCode(), ja);
		}
		catch(JSONException e) {
			// A JSON error is only printed; the object built so far is still returned.
			e.printStackTrace();
		}

		return jo.toString();
	}
}
