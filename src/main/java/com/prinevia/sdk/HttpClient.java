/*
 * Every public call ends in send, which opens an HttpURLConnection, writes an optional UTF-8 body,
 * checks the status and reads the whole reply as UTF-8. The form variants first build their body
 * with encode. One lazily created instance is shared, and it holds no per-call state.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The SDK's one HTTP client. Each call returns the reply body; a failed connection or a status
 * other than 2xx throws.
 */
public class HttpClient {

	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 30000;
	private static HttpClient instance;

	/**
	 * Synchronized so that two threads calling it first cannot each create an instance.
	 */
	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public String get(String url) throws IOException, NetworkException {
		return send("GET", url, null, null);
	}

	public String post(Context context, String url, String json) throws IOException, NetworkException {
		return send("POST", url, "application/json; charset=utf-8", json);
	}

	public String post(Context context, String url, List<NameValuePair> params) throws IOException, NetworkException {
		return send("POST", url, "application/x-www-form-urlencoded", encode(params));
	}

	/** Sends the parameters as a form body with the given HTTP method. */
	public String request(String action, String url, List<NameValuePair> params) throws IOException, NetworkException {
		return send(action, url, "application/x-www-form-urlencoded", encode(params));
	}

	/**
	 * For example, ("a","1") and ("b","x y") give a=1&b=x%20y. A null or empty list gives ""
	 * instead of null, so a POST still sends an empty body.
	 */
	private static String encode(List<NameValuePair> params) {
		Uri.Builder builder = new Uri.Builder();
		if (params != null) {
			for (NameValuePair p : params) {
				builder.appendQueryParameter(p.getName(), p.getValue());
			}
		}
		String query = builder.build().getEncodedQuery();
		return query == null ? "" : query;
	}

	private String send(String method, String url, String contentType, String body) throws IOException, NetworkException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// A null body, as passed by get, means no output stream is opened and no Content-Type
			// header is set.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new NetworkException(NetworkException.ErrorCode.SERVER_ERROR);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			// Decoding once, after all chunks have arrived, keeps intact any multi-byte character
			// split across a 4096-byte boundary.
			return buffer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
