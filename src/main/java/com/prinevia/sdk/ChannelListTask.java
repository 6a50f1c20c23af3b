/*
 * Runs the channel list request through BaseAsyncTask and parses the reply text into a
 * ChannelListResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** Lists the top-up channels and their products. */
public class ChannelListTask extends BaseAsyncTask<ChannelListRequest, Void, ChannelListResponse> {

	public ChannelListTask(Context context) {
		super(context);
	}

	@Override
	protected ChannelListResponse performRequest(ChannelListRequest... params) throws IOException, JSONException, NetworkException {
		// Only the first request is used; a call with none throws ArrayIndexOutOfBoundsException.
		return new ChannelListResponse(fetch(params[0]));
	}
}
