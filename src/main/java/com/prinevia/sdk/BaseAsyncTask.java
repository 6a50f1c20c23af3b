package com.prinevia.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

/**
 * Base of the SDK's server calls: performRequest runs in the background, then onSuccess or
 * onError runs on the main thread. A reply that cannot be parsed also reaches onError.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected Context context;
	private NetworkException error;

	public BaseAsyncTask(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** The HTTP method of the request. */
	protected String getAction() {
		return "POST";
	}

	protected abstract Result performRequest(Params... params) throws IOException, JSONException, NetworkException;

	/** GETs the request's URL; an empty reply is an error. */
	protected String fetch(ApiRequest request) throws IOException, NetworkException {
		String body = HttpClient.getInstance().get(request.toUrl());
		if (body.length() == 0) {
			throw new NetworkException(NetworkException.ErrorCode.SERVER_ERROR);
		}
		return body;
	}

	@Override
	protected void onPreExecute() {
		onStart();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return performRequest(params);
		} catch (NetworkException e) {
			error = e;
		} catch (Exception e) {
			error = new NetworkException(NetworkException.ErrorCode.NETWORK_ERROR, e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (error != null) {
			onError(error);
		} else {
			onSuccess(result);
		}
	}

	protected void onStart() {
	}

	protected void onSuccess(Result result) {
	}

	protected void onError(NetworkException e) {
	}
}
