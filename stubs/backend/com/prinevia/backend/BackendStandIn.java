// Stand-in for the payment backend that the SDK talks to (it can't be had here): an in-memory
// HTTP server on 127.0.0.1 and a free port, for tests and the example. Each reply is computed
// from the request, in the JSON shapes the SDK's response classes parse.
package com.prinevia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

	/** One ad, as the ad endpoint lists it. */
	public static class Ad {
		final String serialId;
		final String label;
		final String text;
		final String url;

		public Ad(String serialId, String label, String text, String url) {
			this.serialId = serialId;
			this.label = label;
			this.text = text;
			this.url = url;
		}
	}

	private final HttpServer server;
	private final List<Ad> ads = Collections.synchronizedList(new ArrayList<Ad>());
	private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	private volatile String maxShowCount = "3";
	private volatile String showTime = "5";

	public BackendStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addAd(Ad ad) {
		ads.add(ad);
	}

	public void setAdLimits(int maxShowCount, int showTimeSeconds) {
		this.maxShowCount = String.valueOf(maxShowCount);
		this.showTime = String.valueOf(showTimeSeconds);
	}

	/** The log bodies posted so far (device info and operation logs). */
	public List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(parse(body));
		}
		String reply;
		try {
			reply = route(exchange.getRequestURI().getPath(), params, body);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String route(String path, Map<String, String> params, String body) throws JSONException {
		switch (path) {
		case "/message/getMessage.htm":
			return adList();
		case "/api/order/log.htm":
			logs.add(body);
			return ok(null).toString();
		default:
			return null;
		}
	}

	private String adList() throws JSONException {
		JSONArray list = new JSONArray();
		synchronized (ads) {
			for (Ad ad : ads) {
				list.put(new JSONObject().put("serialId", ad.serialId).put("channelId", ad.label)
						.put("deviceId", ad.text).put("returnUrl", ad.url));
			}
		}
		JSONObject data = new JSONObject().put("maxShowCount", maxShowCount).put("showTime", showTime)
				.put("ads", list);
		return ok(data).toString();
	}

	static JSONObject ok(Object data) throws JSONException {
		JSONObject reply = new JSONObject().put("code", 0).put("msg", "");
		return data == null ? reply : reply.put("data", data);
	}

	/** Query or form parameters; the text "null" (an unset value) counts as absent. */
	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!"null".equals(value)) {
				params.put(key, value);
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
