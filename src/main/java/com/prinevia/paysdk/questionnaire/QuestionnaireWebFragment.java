package com.prinevia.paysdk.questionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinevia.sdk.LoadingBaseFragment;

/** Shows the questionnaire page that follows a payment; back closes it and sends the outcome. */
public class QuestionnaireWebFragment extends LoadingBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return webView;
	}

	@Override
	public boolean onBackPressed() {
		activity.onQuestionnaireDone();
		return true;
	}
}
