/*
 * Background task that gathers device, network and display details into an OrderLogRequest and
 * posts its JSON to the request's base URL. performRequest delegates to uploadDeviceInfo. That
 * method stores the built request in a field before posting, so an onError override can still
 * reach it. An empty reply is raised as a SERVER_ERROR NetworkException.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.prinevia.paysdk.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class DeviceInfoTask extends BaseAsyncTask<Void, Void, Void> {

    protected OrderLogRequest request;

    public DeviceInfoTask(Context c) {
        super(c);
    }

    protected Void uploadDeviceInfo(Object... params) throws IOException, JSONException, NetworkException {
        request = collectDeviceInfo();
        String response = HttpClient.getInstance().post(context, request.getBaseUrl(), request.toString());

        if (TextUtils.isEmpty(response)) {
            throw new NetworkException(NetworkException.ErrorCode.SERVER_ERROR);
        }

        return null;
    }

    private OrderLogRequest collectDeviceInfo() {
        OrderLogRequest request = new OrderLogRequest();

        request.appId = Utils.getAppId(context);
        request.deviceId = Utils.getDeviceId(context);
        request.macAddress = Utils.getMacAddress(context);
        request.imei = Utils.getIMEI(context);

        request.osVersion = Build.VERSION.RELEASE;
        request.countryCode = Utils.getCountryIso(context, "");
        // Network is coded "2" for Wi-Fi, "1" for any other available connection and "0" when none
        // is available.
        if (DeviceInfo.isNetworkAvailable(context)) {
            if (DeviceInfo.isWifiConnected(context)) {
                request.network = "2";
            }
            else {
                request.network = "1";
            }
        }
        else {
            request.network = "0";
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Height comes first: a screen 1920 pixels high and 1080 wide gives "1920*1080".
        request.screenSize = dm.heightPixels + "*" + dm.widthPixels;
        request.pixelScale = String.valueOf(dm.density);
        request.deviceBand = Build.BRAND + " " + Build.MODEL;
        request.timeZone = Utils.getTimeZone();
        request.clientTime = System.currentTimeMillis();
        // deviceModel holds the value of Utils.getMCCMNC; brand and Build.MODEL go into deviceBand
        // instead.
        request.deviceModel = Utils.getMCCMNC(context);

        return request;
    }

    @Override
    protected Void performRequest(Void... params) throws IOException, JSONException, NetworkException {
        return uploadDeviceInfo(params);
    }

}
