// Stand-in for the payment backend that the SDK talks to (it can't be had here): an in-memory
// HTTP server on 127.0.0.1 and a free port, for tests and the example. Each reply is computed
// from the request, in the JSON shapes the SDK's response classes parse, and it serves the channels'
// logos as plain placeholders (a coloured square with the channel's name). It is a billing stand-in:
// an order stays unpaid (processing) until a test's own call marks it paid, and a wallet changes
// only by a test's call or a payment from it.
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

	/** Order statuses as the SDK maps them (PaymentStateMap). */
	public static final int PROCESSING = 1, FULL = 2, PART = 3, EXCESS = 4, REFUND = 5, CHARGE_BACK = 6;
	/** Wallet tokens ("genies") per unit of the order's currency. */
	public static final int TOKENS_PER_UNIT = 100;

	/** An order placed through the pre-order call. */
	public static class Order {
		public final String orderId;
		public final String appId;
		public final String cyUserId;
		public final String currency;
		public final String country;
		public final double amount;
		public final int cyToken;
		public volatile int status = PROCESSING;
		public volatile int consumeStatus;
		/** The last status the SDK reported for the order (5, 13 or 14), 0 before. */
		public volatile int sdkStatus;
		volatile String productName;
		volatile boolean charge;
		/** The channel type the trace named, and the wallet's share (tokens) of a combined payment. */
		volatile String channelType;
		volatile int walletShare;
		/** The card payments asked for the order. */
		public volatile int cardPayments;
		volatile String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

		Order(String orderId, String appId, String cyUserId, String currency, String country, double amount) {
			this(orderId, appId, cyUserId, currency, country, amount, (int) Math.round(amount * TOKENS_PER_UNIT));
		}

		Order(String orderId, String appId, String cyUserId, String currency, String country, double amount, int cyToken) {
			this.orderId = orderId;
			this.appId = appId;
			this.cyUserId = cyUserId;
			this.currency = currency;
			this.country = country;
			this.amount = amount;
			this.cyToken = cyToken;
		}
	}

	/** A registered user: a name, a password and a wallet user id. */
	public static class User {
		public final String cyUserId;
		public final String userName;
		public volatile String password;
		public volatile String email = "";

		User(String cyUserId, String userName, String password) {
			this.cyUserId = cyUserId;
			this.userName = userName;
			this.password = password;
		}
	}

	/** A card bound to a user, with its payment password and when it asks for it (1 never, 2 30 min, 3 always). */
	public static class Card {
		public final String cardId;
		public final String number;
		public volatile String cyUserId;
		public volatile String password;
		public final int bindType;
		volatile String mask;
		volatile long lastPaid;

		Card(String cardId, String number, String cyUserId, String password, int bindType) {
			this.cardId = cardId;
			this.number = number;
			this.cyUserId = cyUserId;
			this.password = password;
			this.bindType = bindType;
		}
	}

	private final HttpServer server;
	private final Map<String, User> users = Collections.synchronizedMap(new java.util.LinkedHashMap<String, User>());
	private final List<Card> cards = Collections.synchronizedList(new ArrayList<Card>());
	private final Map<String, List<JSONObject>> questions = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());
	private final Map<String, String> traceOrders = Collections.synchronizedMap(new HashMap<String, String>());
	private final KeyPair keyPair;
	private final Map<String, String> appSecrets = new HashMap<String, String>();
	private final List<String> cardBindingApps = Collections.synchronizedList(new ArrayList<String>());
	private final List<JSONObject> faqs = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Map<String, Order> orders = Collections.synchronizedMap(new java.util.LinkedHashMap<String, Order>());
	private final Map<String, Integer> wallets = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final List<JSONObject> channels = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<Map<String, String>> errorReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<String, Double> vouchers = Collections.synchronizedMap(new HashMap<String, Double>());
	private final List<Map<String, String>> notifications = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private volatile String questionnaireUrl;
	private int serial;
	private final List<Ad> ads = Collections.synchronizedList(new ArrayList<Ad>());
	private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> outages = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> accessLog = Collections.synchronizedList(new ArrayList<String>());
	private volatile String maxShowCount = "3";
	private volatile String showTime = "5";

	public BackendStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.createContext("/logo/", this::serveLogo);
		server.start();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
			addChannel(channel("30", "web", "Web page", 0).put("paymentUrl", getBaseUrl() + "/checkout.htm")
					.put("returnUrl", getBaseUrl() + "/checkout/return.htm")
					.put("failedUrl", getBaseUrl() + "/checkout/failed.htm"));
			addChannel(channel("-1", "wallet", "Wallet", 1));
		} catch (NoSuchAlgorithmException | JSONException e) {
			throw new IOException(e);
		}
	}

	/** A channel of the pre-order's e-wallet category; payMode 1 places a trace first. */
	public static JSONObject channel(String type, String id, String name, int payMode) throws JSONException {
		return new JSONObject().put("channelType", type).put("channelId", id).put("channelName", name)
				.put("channelMethod", payMode).put("priceChage", 1).put("other", "{}");
	}

	public void addChannel(JSONObject channel) {
		channels.add(channel);
	}

	/** The channels the pre-order lists, in order; a test may change them. */
	public List<JSONObject> getChannels() {
		return channels;
	}

	public void registerApp(String appId, String appSecret) {
		registerApp(appId, appSecret, false);
	}

	/** An app whose temporary users bind the cards they pay with to an account (the pre-order's isBandingCard). */
	public void registerApp(String appId, String appSecret, boolean bindsCards) {
		appSecrets.put(appId, appSecret);
		if (bindsCards) {
			cardBindingApps.add(appId);
		}
	}

	/** A test's call: an entry of the FAQ that the backend's operator wrote. */
	public void addFaq(String question, String answer) throws JSONException {
		faqs.add(new JSONObject().put("question", question).put("answer", answer));
	}

	/** The public half of the key pair: it encrypts passwords and signs the SDK status reports. */
	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	public Order getOrder(String orderId) {
		return orders.get(orderId);
	}

	public Order lastOrder() {
		synchronized (orders) {
			Order last = null;
			for (Order order : orders.values()) {
				last = order;
			}
			return last;
		}
	}

	/** A test's call: the order is paid with this status (FULL, PART, EXCESS, REFUND ...); a top-up fills the wallet. */
	public void markPaid(String orderId, int status) {
		Order order = orders.get(orderId);
		order.status = status;
		order.consumeStatus = 2;
		if (order.walletShare > 0) {
			setBalance(order.cyUserId, getBalance(order.cyUserId) - order.walletShare);
			order.walletShare = 0;
		}
		if (order.charge) {
			setBalance(order.cyUserId, getBalance(order.cyUserId) + order.cyToken);
		}
	}

	/** A test's call: sets a user's wallet. */
	public void setBalance(String cyUserId, int tokens) {
		wallets.put(cyUserId, tokens);
	}

	public int getBalance(String cyUserId) {
		Integer tokens = wallets.get(cyUserId);
		return tokens == null ? 0 : tokens;
	}

	/** A test's call: a prepaid card (serial may be null for PIN-only cards) worth the value. */
	public void addVoucher(String serial, String pin, double value) {
		vouchers.put(serial + "/" + pin, value);
	}

	private Double voucher(String serial, String pin) {
		return vouchers.get(serial + "/" + pin);
	}

	/** The card results the channels' pages reported to their notify URL. */
	public List<Map<String, String>> getNotifications() {
		return new ArrayList<Map<String, String>>(notifications);
	}

	/** A test's call: registers a user; the wallet user id is returned. */
	public String addUser(String userName, String password) {
		return addUser(userOf(userName), userName, password);
	}

	private String addUser(String cyUserId, String userName, String password) {
		User user = new User(cyUserId, userName, password);
		users.put(userName, user);
		return user.cyUserId;
	}

	public User getUser(String userName) {
		return users.get(userName);
	}

	private User userById(String cyUserId) {
		synchronized (users) {
			return users.values().stream().filter(user -> user.cyUserId.equals(cyUserId)).findFirst().orElse(null);
		}
	}

	/** A test's call: binds a card (number without spaces) to a user; its id is returned. */
	public String addCard(String cyUserId, String number, String password, int bindType) {
		Card card;
		synchronized (cards) {
			card = new Card(String.valueOf(101 + cards.size()), number, cyUserId, password, bindType);
			cards.add(card);
		}
		return card.cardId;
	}

	public List<Card> getCards(String cyUserId) {
		synchronized (cards) {
			return cards.stream().filter(card -> card.cyUserId.equals(cyUserId)).collect(Collectors.toList());
		}
	}

	private Card cardById(String cardId) {
		synchronized (cards) {
			return cards.stream().filter(card -> card.cardId.equals(cardId)).findFirst().orElse(null);
		}
	}

	private Card cardByNumber(String number) {
		synchronized (cards) {
			return cards.stream().filter(card -> card.number.equals(number)).findFirst().orElse(null);
		}
	}

	/** Decrypts what the SDK encrypted with the public key; null when it does not decrypt. */
	private String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The channel type of the user's last paid order, as its trace named it; "" before any. */
	private String usualChannel(String cyUserId) {
		String type = "";
		synchronized (orders) {
			for (Order order : orders.values()) {
				if (order.cyUserId.equals(cyUserId) && order.status != PROCESSING && order.channelType != null) {
					type = order.channelType;
				}
			}
		}
		return type;
	}

	/** Orders then ask for this questionnaire after the payment; null turns it off. */
	public void setQuestionnaireUrl(String url) {
		questionnaireUrl = url;
	}

	public List<Map<String, String>> getErrorReports() {
		return new ArrayList<Map<String, String>>(errorReports);
	}

	/** The wallet user of a merchant's user. */
	public static String userOf(String cpUserId) {
		return "cy-" + cpUserId;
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

	/** From now on the call at this path fails, as a server that is down answers: status 503. */
	public void failPath(String path) {
		outages.add(path);
	}

	/** Each request's method and URL, as a server's access log (or a proxy's) records them. */
	public List<String> getAccessLog() {
		return new ArrayList<String>(accessLog);
	}

	/** Customer service answers the user's oldest question that has no answer yet. */
	public void answerQuestion(String cyUserId, String answer) throws JSONException {
		for (JSONObject question : questions.get(cyUserId)) {
			if (question.getString("answer").isEmpty()) {
				question.put("answer", answer);
				return;
			}
		}
	}

	/** The log bodies posted so far (device info and operation logs). */
	public List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		accessLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String body = read(exchange.getRequestBody());
		if (outages.contains(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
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
		case "/monitor/error":
			errorReports.add(params);
			return ok(null).toString();
		case "/api/order/preorder.htm":
			return preOrder(params);
		case "/api/order/trace.htm":
			return trace(params);
		case "/api/order/query.htm":
			return query(params);
		case "/api/order/updateOrderSdkStatus.htm":
			return sdkStatus(params);
		case "/api/question/getQuestionnaire.htm":
			return ok(new JSONObject().put("hasQuestionnaire", questionnaireUrl != null).put("url", questionnaireUrl))
					.toString();
		case "/api/account/getBalance.htm":
			return balance(params.get("cyUserId"));
		case "/api/order/getChannels.htm":
			return combinedQuote(params);
		case "/api/sms/shortCode.htm":
			return smsReply(params.get("channelId"), params.get("serialId"), false);
		case "/api/sms/getSmsInfo.htm":
			return smsReply(params.get("channelId"), params.get("serialId"), true);
		case "/nganluong/card.htm":
			return nganLuongCard(params);
		case "/nganluong/notify.htm":
			notifications.add(params);
			return new JSONObject().put("code", params.containsKey("serialId") ? "0" : "1").put("msg", "")
					.put("data", "").toString();
		case "/mol/verify.htm":
			return molVerify(params);
		case "/api/order/channelOrder.htm":
			return channelOrder(params);
		case "/api/creditCard/brainTreePay.htm":
			return cardPay(params);
		case "/api/creditCard/getBrainTreeCards.htm":
			return cardList(params.get("cyUserId"));
		case "/api/creditCard/verifyNewCard.htm": {
			String card = decrypt(params.get("cardInfo"));
			return (card == null || cardByNumber(card.split("-")[0]) != null ? error(1, "This card cannot be bound")
					: ok(null)).toString();
		}
		case "/api/creditCard/bandingCard.htm":
			return bindCard(params);
		case "/api/creditCard/getBandingCardToken.htm":
			synchronized (this) {
				return ok(null).put("token", "BT-" + (++serial)).toString();
			}
		case "/api/creditCard/getLegalTerms.htm":
			return "<b>Terms of use</b><br/>Cards are charged only for the orders you confirm.";
		case "/api/virtualcoin/loginBind.htm":
			return login(params);
		case "/api/virtualcoin/signUp.htm":
			return signUp(params.get("username"), decrypt(params.get("password")));
		case "/api/creditCard/unBindCard.htm":
			return unbindCard(params);
		case "/api/creditCard/getRanCardNum.htm":
			return cardMask(params);
		case "/api/creditCard/retrievePwd.htm":
			return retrievePassword(params);
		case "/api/account/validate.htm":
			return validate(params.get("cyUserId"));
		case "/api/virtualcoin/register.htm":
			return register(params);
		case "/api/account/bindEmail.htm":
			return bindEmail(params);
		case "/api/account/findPassword.htm": {
			User user = userById(p(params, "cyUserId"));
			return (user != null && !user.email.isEmpty() && user.email.equals(params.get("email")) ? ok(null)
					: error(4004, "This e-mail is not bound to the account")).toString();
		}
		case "/api/account/updatePassword.htm":
			return updatePassword(params);
		case "/api/account/getTransactions.htm":
			return transactions(params);
		case "/api/account/getTransactionDetail.htm": {
			Order order = orders.get(params.get("orderId"));
			return (order == null ? error(2001, "Unknown order") : ok(transaction(order))).toString();
		}
		case "/api/question/getFaq.htm":
			return ok(new JSONObject().put("items", new JSONArray(new ArrayList<JSONObject>(faqs)))).toString();
		case "/api/question/getQuestions.htm": {
			List<JSONObject> list = questions.get(params.get("cyUserId"));
			return ok(new JSONObject().put("questions", new JSONArray(list == null ? new ArrayList<JSONObject>() : list)))
					.toString();
		}
		case "/api/question/submitQuestion.htm":
			return submitQuestion(params);
		case "/api/virtualcoin/getUserToken.htm": {
			String cyUserId = userOf(p(params, "cpUserId"));
			User user = userById(cyUserId);
			return ok(new JSONObject().put("cyUserId", cyUserId).put("userName", user == null ? "" : user.userName)
					.put("channelType", usualChannel(cyUserId)))
					.toString();
		}
		case "/api/virtualcoin/getRechargeChannels.htm":
			return rechargeChannels(params);
		case "/checkout.htm":
			if (orders.containsKey(params.get("cyOrderId"))) {
				recordChannel(orders.get(params.get("cyOrderId")), params);
			}
			return "<html><body><a href=\"" + getBaseUrl() + "/checkout/return.htm?orderId=" + params.get("cyOrderId")
					+ "\">Pay</a></body></html>";
		default:
			return null;
		}
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	/** A parameter as the SDK put it into a signature: an unset one is the text "null". */
	private static String p(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "null" : value;
	}

	private String secretOf(String appId) {
		String secret = appSecrets.get(appId == null ? "" : appId);
		return secret == null ? "" : secret;
	}

	private String preOrder(Map<String, String> params) throws JSONException {
		String appId = p(params, "appId");
		String expected = md5("appId=" + appId + "&cpOrderId=" + p(params, "cpOrderId") + "&receivableAmount="
				+ p(params, "receivableAmount") + "&currency=" + p(params, "currency") + "&countryCode="
				+ p(params, "countryCode") + "&oid=" + p(params, "oid") + secretOf(params.get("appId")));
		if (!expected.equals(params.get("sign"))) {
			return error(1001, "Invalid order signature").toString();
		}
		String cpUserId = params.get("cpUserId");
		String cyUserId = userOf(cpUserId == null ? "guest" : cpUserId);
		Order order;
		synchronized (orders) {
			double amount = Double.parseDouble(params.get("receivableAmount"));
			order = params.containsKey("cyToken")
					? new Order("CY" + (1000 + orders.size()), appId, cyUserId, params.get("currency"),
							params.get("countryCode"), amount, Integer.parseInt(params.get("cyToken")))
					: new Order("CY" + (1000 + orders.size()), appId, cyUserId, params.get("currency"),
							params.get("countryCode"), amount);
			orders.put(order.orderId, order);
		}
		order.productName = params.get("productName");
		order.charge = "1".equals(params.get("chargeType"));
		int balance = getBalance(cyUserId);
		JSONObject data = new JSONObject().put("orderId", order.orderId).put("cpOrderId", params.get("cpOrderId"))
				.put("cyUserId", cyUserId).put("userName", userById(cyUserId) == null ? "" : userById(cyUserId).userName)
				.put("amount", order.amount)
				.put("currency", order.currency).put("cyToken", order.cyToken).put("CYD", balance)
				.put("cyTokenAmount", (double) balance / TOKENS_PER_UNIT).put("sdk_success_query_times", 3)
				.put("sdk_fail_query_times", 3).put("sdk_query_time_period", 1000).put("isTemp", 1)
				.put("publicKey", getPublicKey()).put("isQuestion", questionnaireUrl == null ? 0 : 1)
				.put("isCombination", 1).put("combinationToken", 0).put("isNeedPrinevia", 1)
				.put("defaultChannelType", usualChannel(cyUserId))
				.put("isBandingCard", cardBindingApps.contains(appId) ? 1 : 0);
		JSONObject reply = ok(data);
		reply.put("channelContainer", container(order));
		return reply.toString();
	}

	private JSONObject container(Order order) throws JSONException {
		JSONArray list = new JSONArray();
		synchronized (channels) {
			for (JSONObject channel : channels) {
				list.put(withLogo(channel).put("price", order.amount));
			}
		}
		JSONObject category = new JSONObject().put("categorId", 1).put("categoryName", "Pay with")
				.put("categorySort", 1).put("categoryType", 2).put("channels", list);
		return new JSONObject().put("country", order.country).put("currency", order.currency)
				.put("price", order.amount).put("categorys", new JSONArray().put(category));
	}

	private String trace(Map<String, String> params) throws JSONException {
		Order order = orders.get(params.get("cyOrderId"));
		if (order == null) {
			return error(2001, "Unknown order").toString();
		}
		String expected = md5("appId=" + p(params, "appId") + "&cyOrderId=" + p(params, "cyOrderId")
				+ "&receivableAmount=" + p(params, "receivableAmount") + "&currency=" + p(params, "currency")
				+ "&countryCode=" + p(params, "countryCode") + "&channelId=" + p(params, "channelId") + "&oid="
				+ p(params, "oid") + secretOf(order.appId));
		if (!expected.equals(params.get("sign"))) {
			return error(1001, "Invalid trace signature").toString();
		}
		recordChannel(order, params);
		if ("wallet".equals(params.get("channelId"))) {
			// paying from the wallet: the trace charges it
			synchronized (wallets) {
				int balance = getBalance(order.cyUserId);
				if (balance < order.cyToken) {
					return error(2002, "Not enough Genies").toString();
				}
				wallets.put(order.cyUserId, balance - order.cyToken);
			}
			markPaid(order.orderId, FULL);
		}
		String serialNumber;
		synchronized (this) {
			serialNumber = "TR" + (++serial);
		}
		traceOrders.put(serialNumber, order.orderId);
		return ok(new JSONObject().put("serialNumber", serialNumber).put("amount", p(params, "receivableAmount"))
				.put("currency", order.currency).put("countryCode", order.country)).toString();
	}

	/** A copy of the channel as it is listed: its logo is served here, at /logo/<channelId>.png. */
	private JSONObject withLogo(JSONObject channel) throws JSONException {
		return new JSONObject(channel.toString()).put("logoUrl",
				getBaseUrl() + "/logo/" + channel.getString("channelId") + ".png");
	}

	/**
	 * /logo/<channelId>.png: a 128-pixel PNG square in a colour of the channel's own (its place in
	 * the list picks the hue) with the channel's name on it; 404 for an unknown channel.
	 */
	private void serveLogo(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject channel;
		try {
			channel = channelById(path.substring("/logo/".length(), path.length() - ".png".length()));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		if (channel == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int size = 128;
		java.awt.Color colour = java.awt.Color.getHSBColor(channels.indexOf(channel) * 0.618f % 1, 0.75f, 0.7f);
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, size, size);
		g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// dark words on a light colour, white ones on a dark colour
		boolean light = colour.getRed() * 299 + colour.getGreen() * 587 + colour.getBlue() * 114 > 150000;
		g.setColor(light ? java.awt.Color.BLACK : java.awt.Color.WHITE);
		String[] words = channel.optString("channelName").split(" ");
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 20));
		java.awt.FontMetrics metrics = g.getFontMetrics();
		int top = (size - words.length * metrics.getHeight()) / 2 + metrics.getAscent();
		for (int i = 0; i < words.length; i++) {
			g.drawString(words[i], (size - metrics.stringWidth(words[i])) / 2, top + i * metrics.getHeight());
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		exchange.sendResponseHeaders(200, png.size());
		png.writeTo(exchange.getResponseBody());
		exchange.close();
	}

	/**
	 * What the trace or the checkout page tells of the order: its channel's type and, for a
	 * combined payment, the wallet's share, which the wallet pays once the order is paid.
	 */
	private void recordChannel(Order order, Map<String, String> params) throws JSONException {
		JSONObject channel = channelById(params.get("channelId"));
		order.channelType = channel == null ? null : channel.getString("channelType");
		order.walletShare = "1".equals(params.get("isCombination"))
				? Math.min(getBalance(order.cyUserId), order.cyToken) : 0;
	}

	private JSONObject channelById(String channelId) throws JSONException {
		synchronized (channels) {
			for (JSONObject channel : channels) {
				if (channel.getString("channelId").equals(channelId)) {
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * The SMS that pays an SMS channel, from the channel's "shortcode", "keyword" and "confirm"
	 * (the user confirms first): the short-code form or the SMS-details form.
	 */
	private String smsReply(String channelId, String serialId, boolean details) throws JSONException {
		JSONObject channel = channelById(channelId);
		if (channel == null || !channel.has("shortcode") || serialId == null || !serialId.startsWith("TR")) {
			return error(3001, "No SMS for this channel").toString();
		}
		JSONObject data = details
				? new JSONObject().put("status", channel.optBoolean("confirm") ? "1" : "0")
						.put("phoneNumber", channel.getString("shortcode")).put("smsContent", channel.getString("keyword"))
						.put("infos", "Sends one SMS to " + channel.getString("shortcode"))
				: new JSONObject().put("shortcode", channel.getString("shortcode")).put("keyword",
						channel.getString("keyword"));
		return ok(data).toString();
	}

	private JSONObject channelOther(String type) throws JSONException {
		synchronized (channels) {
			for (JSONObject channel : channels) {
				if (channel.getString("channelType").equals(type)) {
					return new JSONObject(channel.getString("other"));
				}
			}
		}
		return new JSONObject();
	}

	/** The Ngan Luong card call: 13 '|'-separated fields, "00" and the card's value when it is good. */
	private String nganLuongCard(Map<String, String> params) throws JSONException {
		JSONObject config = channelOther("10");
		boolean merchant = md5(p(params, "merchant_id") + "|" + config.optString("ngv_password"))
				.equals(params.get("merchant_password"));
		Double value = merchant ? voucher(params.get("card_serial"), params.get("pin_card")) : null;
		String code = value == null ? (merchant ? "50" : "03") : "00";
		return code + "|" + p(params, "ref_code") + "|" + p(params, "merchant_id") + "|" + p(params, "ref_code") + "|"
				+ p(params, "type_card") + "|" + p(params, "pin_card") + "|" + p(params, "card_serial") + "|NGANLUONG|"
				+ "2026-12-15 10:00:00|" + p(params, "client_mobile") + "|" + (value == null ? "0" : value) + "|sig|";
	}

	/** The MOL card check, signed md5(merchantid + mref_id + the channel's secret). */
	private String molVerify(Map<String, String> params) throws JSONException {
		String secret = null;
		synchronized (channels) {
			for (JSONObject channel : channels) {
				if (channel.optString("merchantId").equals(params.get("merchantid"))) {
					secret = channel.optString("privateKey");
				}
			}
		}
		String pin = params.containsKey("cardno") ? params.get("cardno") : params.get("pin_no");
		Double value = md5(p(params, "merchantid") + p(params, "mref_id") + secret).equals(params.get("signature"))
				? voucher(params.get("serial_no"), pin) : null;
		if (value == null) {
			return new JSONObject().put("reason_code", "1").toString();
		}
		return new JSONObject().put("reason_code", "0").put("amount", String.valueOf(value))
				.put("serial_no", p(params, "serial_no")).put("pin_no", pin).put("mref_id", p(params, "mref_id"))
				.put("merchantid", p(params, "merchantid")).put("orderid", "MOL-" + p(params, "mref_id"))
				.put("channel", p(params, "channel")).put("transdatetime", "2026-12-15 10:00:00")
				.put("cus_id", p(params, "cus_id")).put("gameid", p(params, "gameid")).put("signature", "sig")
				.put("cardno", params.containsKey("cardno") ? pin : "").toString();
	}

	/** The Indomog voucher order: RspCode "000" for a good voucher. */
	private String channelOrder(Map<String, String> params) throws JSONException {
		boolean good = voucher(null, params.get("sc")) != null && params.containsKey("serialId");
		JSONObject data = new JSONObject().put("RspCode", good ? "000" : "014").put("RspDesc",
				good ? "Voucher accepted" : "Invalid voucher code");
		return new JSONObject().put("Response", new JSONObject().put("Data", data)
				.put("PayMode", new JSONObject().put("Val", "voucher"))).toString();
	}

	/**
	 * A card payment: a new card (type 1) or a saved one (type 2, which may want its password: code
	 * 228). The order's status is what a test set: the payment leaves it unpaid otherwise.
	 */
	private String cardPay(Map<String, String> params) throws JSONException {
		Order order = orders.get(traceOrders.get(params.get("serialId")));
		if (order == null) {
			return error(2001, "Unknown payment").toString();
		}
		order.cardPayments++;
		Card card;
		if ("2".equals(params.get("type"))) {
			card = cardById(params.get("cardId"));
			if (card == null) {
				return error(2003, "Unknown card").toString();
			}
			String password = decrypt(params.get("password"));
			boolean asks = card.bindType == 3
					|| card.bindType == 2 && System.currentTimeMillis() - card.lastPaid > 30 * 60 * 1000L;
			if ((password == null || password.isEmpty()) && asks) {
				return error(228, "Please enter your payment password").toString();
			}
			if (password != null && !password.isEmpty() && !password.equals(card.password)) {
				return error(229, "Wrong payment password").toString();
			}
			card.lastPaid = System.currentTimeMillis();
		} else {
			String info = decrypt(params.get("cardInfo"));
			String[] parts = info == null ? new String[0] : info.split("-");
			if (parts.length != 4 || parts[0].length() < 12 || parts[1].length() < 3) {
				return error(2004, "The card was refused").toString();
			}
			card = cardByNumber(parts[0]);
		}
		User owner = card == null ? null : userById(card.cyUserId);
		JSONObject data = new JSONObject().put("status", order.status).put("consumeStatus", order.consumeStatus)
				.put("cyUserId", card == null ? "" : card.cyUserId).put("userName", owner == null ? "" : owner.userName);
		return ok(data).put("msg", order.status == PROCESSING ? "The payment is not made yet" : "").toString();
	}

	private String cardList(String cyUserId) throws JSONException {
		JSONArray list = new JSONArray();
		for (Card card : getCards(cyUserId)) {
			list.put(new JSONObject().put("cardId", card.cardId)
					.put("cardAlias", card.number.substring(card.number.length() - 4))
					.put("bindState", card.bindType == 3 ? 1 : 0));
		}
		return ok(list).toString();
	}

	private String bindCard(Map<String, String> params) throws JSONException {
		String info = decrypt(params.get("cardInfo"));
		String password = decrypt(params.get("password"));
		if (info == null || password == null || userById(p(params, "cyUserId")) == null) {
			return error(3002, "The card could not be bound").toString();
		}
		addCard(params.get("cyUserId"), info.split("-")[0], password, Integer.parseInt(p(params, "type")));
		return ok(null).toString();
	}

	private String login(Map<String, String> params) throws JSONException {
		User user = users.get(params.get("userName"));
		String password = decrypt(params.get("password"));
		if (user == null || !user.password.equals(password)) {
			return error(4001, "Wrong user name or password").toString();
		}
		// the temporary user is attached to the account: its cards move there
		for (Card card : getCards(p(params, "tempUserId"))) {
			card.cyUserId = user.cyUserId;
		}
		return ok(new JSONObject().put("cyUserId", user.cyUserId)).toString();
	}

	private String signUp(String userName, String password) throws JSONException {
		if (userName == null || password == null) {
			return error(4002, "User name and password are required").toString();
		}
		if (users.containsKey(userName)) {
			return error(4003, "This user name is taken").toString();
		}
		return ok(new JSONObject().put("cyUserId", addUser(userName, password))).toString();
	}

	private String unbindCard(Map<String, String> params) throws JSONException {
		Card card = cardById(p(params, "cardId"));
		if (card == null || !card.cyUserId.equals(params.get("cyUserId"))) {
			return error(2003, "Unknown card").toString();
		}
		if (!card.password.equals(decrypt(params.get("password")))) {
			return error(229, "Wrong payment password").toString();
		}
		cards.remove(card);
		return ok(null).toString();
	}

	/** The card's number with every third digit blanked by '_'. */
	private String cardMask(Map<String, String> params) throws JSONException {
		Card card = cardById(p(params, "cardId"));
		if (card == null || !card.cyUserId.equals(params.get("userId"))) {
			return error(2003, "Unknown card").toString();
		}
		StringBuilder mask = new StringBuilder(card.number);
		for (int i = 2; i < mask.length(); i += 3) {
			mask.setCharAt(i, '_');
		}
		card.mask = mask.toString();
		return ok(new JSONObject().put("cardMask", card.mask)).toString();
	}

	/** The new payment password, once the digits typed into the blanks match the card's. */
	private String retrievePassword(Map<String, String> params) throws JSONException {
		Card card = cardById(p(params, "cardId"));
		String password = decrypt(params.get("password"));
		if (card == null || card.mask == null || password == null) {
			return error(2003, "Unknown card").toString();
		}
		StringBuilder blanks = new StringBuilder();
		for (int i = 0; i < card.mask.length(); i++) {
			if (card.mask.charAt(i) == '_') {
				blanks.append(card.number.charAt(i));
			}
		}
		if (!blanks.toString().equals(params.get("cardNumber"))) {
			return error(2005, "The card number does not match").toString();
		}
		card.password = password;
		return ok(null).toString();
	}

	/** The top-up channels (the pre-order's, less the wallet) and a product ladder in the currency. */
	private String rechargeChannels(Map<String, String> params) throws JSONException {
		if (!params.containsKey("country") || !params.containsKey("currency")) {
			return error(5001, "Country and currency are required").toString();
		}
		JSONArray list = new JSONArray();
		synchronized (channels) {
			for (JSONObject channel : channels) {
				if (!"-1".equals(channel.getString("channelType"))) {
					list.put(withLogo(channel));
				}
			}
		}
		JSONArray products = new JSONArray();
		int[] tokens = { 100, 500, 1000 };
		for (int i = 0; i < tokens.length; i++) {
			products.put(new JSONObject().put("cyToken", tokens[i])
					.put("price", (double) tokens[i] / TOKENS_PER_UNIT).put("cytokenSetId", i + 1));
		}
		return ok(new JSONObject().put("country", params.get("country")).put("currency", params.get("currency"))
				.put("category", new JSONObject().put("categoryName", "Top up with").put("channels", list))
				.put("products", products)).toString();
	}

	/** 0: registered, no e-mail bound; 242: registered with an e-mail; 241: not registered. */
	private String validate(String cyUserId) throws JSONException {
		User user = userById(cyUserId);
		if (user == null) {
			return error(241, "Not a registered user").toString();
		}
		JSONObject data = new JSONObject().put("userName", user.userName).put("email", user.email);
		return (user.email.isEmpty() ? ok(data) : error(242, "").put("data", data)).toString();
	}

	/** Turns the temporary user into an account under the chosen name. */
	private String register(Map<String, String> params) throws JSONException {
		String userName = params.get("userName");
		String password = decrypt(params.get("password"));
		if (userName == null || password == null) {
			return error(4002, "User name and password are required").toString();
		}
		if (users.containsKey(userName)) {
			return error(4003, "This user name is taken").toString();
		}
		String cyUserId = params.get("cyUserId");
		addUser(cyUserId == null || userById(cyUserId) != null ? userOf(userName) : cyUserId, userName, password);
		users.get(userName).email = params.containsKey("email") ? params.get("email") : "";
		return ok(new JSONObject().put("cyUserId", users.get(userName).cyUserId)).toString();
	}

	private String bindEmail(Map<String, String> params) throws JSONException {
		User user = users.get(p(params, "userName"));
		if (user == null || !params.containsKey("email")) {
			return error(4005, "Unknown user").toString();
		}
		user.email = params.get("email");
		return ok(null).toString();
	}

	private String updatePassword(Map<String, String> params) throws JSONException {
		User user = users.get(p(params, "userName"));
		if (user == null || !user.password.equals(params.get("oldPassword"))) {
			return error(4001, "Wrong password").toString();
		}
		user.password = params.get("newPassword");
		return ok(null).toString();
	}

	private static JSONObject transaction(Order order) throws JSONException {
		boolean paid = order.status != PROCESSING;
		return new JSONObject().put("orderId", order.orderId).put("goodsName", order.productName)
				.put("appName", order.appId).put("amount", String.valueOf(order.amount)).put("currency", order.currency)
				.put("state", paid ? "Paid" : "Processing").put("paymentTime", order.time)
				.put("totalTokens", String.valueOf(order.cyToken)).put("baseTokens", String.valueOf(order.cyToken));
	}

	/** The user's orders made between the two dates (yyyy-MM-dd), recharges or purchases. */
	private String transactions(Map<String, String> params) throws JSONException {
		String from = p(params, "startDate");
		String to = p(params, "endDate") + " 99";
		boolean charge = "true".equals(params.get("isCharge"));
		JSONArray items = new JSONArray();
		synchronized (orders) {
			for (Order order : orders.values()) {
				if (order.cyUserId.equals(params.get("cyUserId")) && order.charge == charge
						&& order.time.compareTo(from) >= 0 && order.time.compareTo(to) <= 0) {
					items.put(transaction(order));
				}
			}
		}
		return ok(new JSONObject().put("items", items)).toString();
	}

	private String submitQuestion(Map<String, String> params) throws JSONException {
		String text = params.get("question");
		if (text == null || text.isEmpty()) {
			return new JSONObject().put("code", "1").put("msg", "Please enter your question").toString();
		}
		questions.computeIfAbsent(p(params, "cyUserId"), id -> Collections.synchronizedList(new ArrayList<JSONObject>()))
				.add(new JSONObject().put("question", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
						.put("detail", text).put("answer", ""));
		return new JSONObject().put("code", "0").put("msg", "").toString();
	}

	private String query(Map<String, String> params) throws JSONException {
		Order order = orders.get(params.get("orderId"));
		if (order == null || !md5("orderId=" + p(params, "orderId") + "&oid=" + p(params, "oid")
				+ secretOf(order.appId)).equals(params.get("sign"))) {
			return error(-1, "Unknown order").toString();
		}
		boolean paid = order.status != PROCESSING;
		return ok(new JSONObject().put("orderId", order.orderId).put("appId", order.appId)
				.put("receivedAmount", paid ? order.amount : 0).put("receivedCurrency", order.currency)
				.put("status", order.status).put("consumeStatus", order.consumeStatus).put("rate", 1.0)).toString();
	}

	private String sdkStatus(Map<String, String> params) throws JSONException {
		Order order = orders.get(params.get("orderId"));
		String status = p(params, "status");
		if (order == null || !hmac(order.orderId + status, getPublicKey()).equals(params.get("sign"))) {
			return error(1001, "Invalid status signature").toString();
		}
		order.sdkStatus = Integer.parseInt(status);
		return ok(null).toString();
	}

	private String balance(String cyUserId) throws JSONException {
		int balance = getBalance(cyUserId);
		return ok(new JSONObject().put("CYD", balance).put("cyTokenAmount", (double) balance / TOKENS_PER_UNIT))
				.toString();
	}

	/** The combined payment: the wallet pays what it holds, a channel the rest. */
	private String combinedQuote(Map<String, String> params) throws JSONException {
		String cyUserId = p(params, "cyUserId");
		Order order = null;
		synchronized (orders) {
			for (Order candidate : orders.values()) {
				if (candidate.cyUserId.equals(cyUserId)) {
					order = candidate;
				}
			}
		}
		if (order == null || !md5(p(params, "appId") + cyUserId + p(params, "receivableAmount") + p(params, "currency")
				+ p(params, "countryCode") + p(params, "oid") + secretOf(order.appId)).equals(params.get("sign"))) {
			return error(1001, "Invalid quote signature").toString();
		}
		int balance = getBalance(cyUserId);
		double rest = Math.max(0, order.amount - (double) balance / TOKENS_PER_UNIT);
		Order quote = new Order(order.orderId, order.appId, cyUserId, order.currency, order.country, rest);
		return ok(new JSONObject().put("receivableAmount", rest).put("CYD", balance)
				.put("cyTokenAmount", (double) balance / TOKENS_PER_UNIT).put("currency", order.currency)
				.put("channelContainer", container(quote))).toString();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmac(String data, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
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
