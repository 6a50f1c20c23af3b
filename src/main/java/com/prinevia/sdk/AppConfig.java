package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The SDK's run-time settings, and the task that resends the analytics logs cached while the
 * network was down (each file is deleted once the server took it).
 */
public class AppConfig extends BaseAsyncTask<Void, Void, Void> {

	private static String encryptKey;
	private static String userId;
	private static int userType;

	public AppConfig(Context context) {
		super(context);
	}

	public static void setEncryptKey(String key) {
		encryptKey = key;
	}

	public static String getEncryptKey() {
		return encryptKey;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getTempUserId() {
		return getUserId();
	}

	public static void setUserType(int type) {
		userType = type;
	}

	public static String getDefaultUserId() {
		return getUserId();
	}

	public static String getDeviceId() {
		return LogCollector.getInstance().deviceId;
	}

	public static String getCyOrderId() {
		return LogCollector.getInstance().cyOrderId;
	}

	@Override
	protected Void performRequest(Void... params) throws IOException, NetworkException {
		File[] files = AnalyticsManager.listCacheFiles(context);
		if (files == null) {
			return null;
		}
		for (File file : files) {
			byte[] content = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < content.length) {
					read += in.read(content, read, content.length - read);
				}
			} finally {
				in.close();
			}
			LogRequest request = new LogRequest(new String(content, "UTF-8"));
			String reply = HttpClient.getInstance().post(context, request.getBaseUrl(), request.toString());
			if (!TextUtils.isEmpty(reply)) {
				file.delete();
			}
		}
		return null;
	}
}
