/*
 * Builds a WebView with JavaScript on and loads the channel's pay URL with the trace request's
 * query string. Every navigation passes through checkReturn, and only the first hit on the return
 * or failed URL starts the status check.
 */
package com.prinevia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.sdk.LoadingBaseFragment;
import com.prinevia.sdk.TraceRequest;

/**
 * Pays on the channel's web page: it loads the channel's payment URL with the order's
 * parameters; when the page returns to the channel's return or failed URL, the order's status
 * gives the result. Back cancels the payment.
 */
public class WebPagePaymentUI extends LoadingBaseFragment {

	/**
	 * Once this is set, checkReturn claims every later navigation, so the status check cannot
	 * start twice.
	 */
	private boolean returned;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return checkReturn(url);
			}
		});
		TraceRequest params = (TraceRequest) getArguments().getSerializable("trace_bean");
		String query = params.toUrl();
		// Only the part of toUrl's result from the first '?' onward is kept. For example,
		// "x/trace.htm?appId=1" yields "?appId=1", which is appended to the pay URL.
		webView.loadUrl(channel.getPayUrl() + query.substring(query.indexOf('?')));
		return webView;
	}

	/** Returns true once the page went back to the channel's return or failed URL. */
	public boolean checkReturn(String url) {
		// Before a return, any other URL gives false and the WebView loads it itself. The match is
		// a prefix test, so a return URL with added query parameters still counts.
		if (returned || !(url.startsWith(channel.getReturnUrl()) || url.startsWith(channel.getFailedUrl()))) {
			return returned;
		}
		returned = true;
		showLoading();
		checkPaymentResult(false);
		return true;
	}

	@Override
	public boolean onBackPressed() {
		activity.onPaymentError(this, PaymentErrorCode.USER_CANCELED);
		return true;
	}
}
