/*
 * Sends one error report through BaseAsyncTask and ignores the reply.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Reports an SDK error to the monitor. */
public class ErrorLogTask extends BaseAsyncTask<ErrorReportRequest, Void, Void> {

	public ErrorLogTask(Context context) {
		super(context);
	}

	@Override
	protected Void performRequest(ErrorReportRequest... params) throws IOException, JSONException, NetworkException {
		// Only params[0] is sent, its reply is discarded, and the result is always null.
		fetch(params[0]);
		return null;
	}
}
