/*
 * Base for SDK requests: holds the shared host URLs as mutable statics and builds query URLs from
 * each subclass's base URL and parameter list.
 */
package com.prinevia.sdk;

import android.net.Uri;

import com.prinevia.bean.IBean;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.Environment;

import java.util.List;

import org.apache.http.NameValuePair;

public abstract class ApiRequest implements IBean {

	public static String apiBaseUrl = "https://open.payservice.example";
	public static String coreBaseUrl = "https://core.payservice.example";
	public static String consoleBaseUrl = "https://console.payservice.example";
	public static String monitorUrl = "https://monitor.payservice.example/monitor/error";

	/**
	 * Switches hosts only when the environment is SANDBOX and never switches back, so it must run
	 * before requests read the URLs; monitorUrl is left unchanged.
	 */
	public static void useSandboxUrls() {
		if (PrineVia.getInstance().getEnvironment() ==
				Environment.SANDBOX) {
			apiBaseUrl = "https://api-staging.payservice.example";
			coreBaseUrl = "https://order-staging.payservice.example";
			consoleBaseUrl = "https://api-staging.payservice.example";
		}
	}

	@Override
	public String toUrl() {
		Uri.Builder uriBuilder = new Uri.Builder()
				.encodedPath(this.getBaseUrl());
		// getHttpParams must return a non-null list here; appendQueryParameter encodes each name
		// and value.
		List<NameValuePair> params = this.getHttpParams();
		for (NameValuePair p : params) {
			uriBuilder.appendQueryParameter(p.getName(), p.getValue());
		}
		return uriBuilder.toString();
	}

	@Override
	public abstract String getBaseUrl();

	@Override
	public abstract List<NameValuePair> getHttpParams();

}
