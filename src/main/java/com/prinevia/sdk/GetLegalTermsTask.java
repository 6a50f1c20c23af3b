/*
 * Fetches the legal terms with a GET built from the first LegalTermsRequest and returns the body
 * unparsed. performRequest just forwards its arguments to requestLegalTerms.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class GetLegalTermsTask extends BaseAsyncTask<LegalTermsRequest, Void, String> {

	private static final String TAG = GetLegalTermsTask.class.getName();
	
	public GetLegalTermsTask(Context context) {
		super(context);
	}
	
	protected String requestLegalTerms(Object... params) throws IOException, JSONException, NetworkException {
		LegalTermsRequest request = (LegalTermsRequest) params[0];
		// Unlike LoginTask, this does not turn an empty body into a NetworkException; the body is
		// returned as is.
		String response = HttpClient.getInstance().get(request.toUrl());
		DebugUtils.v(TAG, "response="+response);
		return response;
	}

	@Override
	protected String performRequest(LegalTermsRequest... params) throws IOException,
			JSONException, NetworkException {
		return requestLegalTerms(params);
	}

}
