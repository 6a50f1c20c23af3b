/*
 * Parses a pay-order reply into a PayOrderData and a ChannelContainer of categories and channels.
 * A non-zero code stops after code and msg, leaving data and channelContainer null, so callers
 * check getCode before using them. The channel container is read from the root object, not from
 * inside data as in PreOrderResponse. Only categories of type 2 are kept, each with its full
 * channel list; categories of other types are skipped entirely.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderResponse implements Serializable {

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public PayOrderData getData() {
		return data;
	}

	public ChannelContainer getChannelContainer() {
		return channelContainer;
	}

	private int code;
	private String msg;
	private PayOrderData data;
	private ChannelContainer channelContainer;

	public PayOrderResponse(String response) throws JSONException {
		parseJson(response);
	}

	/**
	 * Leaves every field at its default, with data and channelContainer null.
	 */
	public PayOrderResponse() {

	}

	/**
	 * Values inside each object are read with opt methods, so a missing key gives an empty string,
	 * 0, 0L or NaN instead of an exception.
	 */
	private void parseJson(String response) throws JSONException {
		JSONObject root = new JSONObject(response);
		code = root.optInt("code");
		msg = root.optString("msg");
		if (code != 0) {
			return;
		}

		// The keys read here are the reply's own names, including "localCurency", "CYD" and the
		// snake_case sdk settings; each must match the reply exactly.
		JSONObject jdata = root.optJSONObject("data");
		data = new PayOrderData();
		data.setAccountId(jdata.optString("accountId"));
		data.setCpOrderId(jdata.optString("cpOrderId"));
		data.setCyUserId(jdata.optString("cyUserId"));
		data.setOrderId(jdata.optString("orderId"));
		data.setAmount(jdata.optDouble("amount"));
		data.setLocalAmount(jdata.optDouble("localAmount"));
		data.setCurrency(jdata.optString("currency"));
		data.setLocalCurrency(jdata.optString("localCurency"));
		data.setCyToken(jdata.optDouble("cyToken"));
		data.setCyd(jdata.optDouble("CYD"));
		data.setAppType(jdata.optInt("appType"));
		data.setSdkLogLevel(jdata.optInt("sdk_log_level"));
		data.setSdkSuccessQueryTimes(jdata.optInt("sdk_success_query_times"));
		data.setSdkFailQueryTimes(jdata.optInt("sdk_fail_query_times"));
		// The query period is read with optLong, so values beyond the int range are kept, while
		// the other sdk settings are ints.
		data.setSdkQueryTimePeriod(jdata.optLong("sdk_query_time_period"));
		data.setUserType(jdata.optInt("userType"));
		data.setIsTemp(jdata.optInt("isTemp"));
		data.setUserName(jdata.optString("userName"));
		data.setPublicKey(jdata.optString("publicKey"));
		data.setIsQuestion(jdata.optInt("isQuestion"));
		data.setMerchantType(jdata.optInt("merchantType"));
		data.setCyTokenAmount(jdata.optDouble("cyTokenAmount"));
		data.setIsBandingCard(jdata.optInt("isBandingCard"));

		data.setIsCombination(jdata.optInt("isCombination"));
		data.setCombinationToken(jdata.optInt("combinationToken"));
		data.setChannelType(jdata.optString("channelType"));
		data.setDefaultChannelType(jdata.optString("defaultChannelType"));
		data.setIsNeedPrinevia(jdata.optInt("isNeedPrinevia"));
		data.setEmail(jdata.optString("email"));
		data.setPhone(jdata.optString("phone"));
		data.setCreditCardDisabled(jdata.optInt("creditCardDisabled"));

		// The container is created before its JSON is looked up, so it exists whenever code is 0.
		channelContainer = new ChannelContainer();
		JSONObject jchannelContainer = root.optJSONObject("channelContainer");
		channelContainer.setCountry(jchannelContainer.optString("country"));
		channelContainer.setCountryStyle(jchannelContainer.optInt("countryStyle"));
		channelContainer.setCurrency(jchannelContainer.optString("currency"));
		channelContainer.setPrice(jchannelContainer.optDouble("price"));

		// The array key is "categorys" and each category id comes from "categorId"; these strings
		// must stay as the reply spells them.
		JSONArray jcategories = jchannelContainer.optJSONArray("categorys");
		List<Category> categories = new ArrayList<Category>();

		for (int i = 0; i < jcategories.length(); i++) {
			JSONObject jcategory = jcategories.optJSONObject(i);
			Category category = new Category();
			category.setCategoryId(jcategory.optInt("categorId"));
			category.setCategoryName(jcategory.optString("categoryName"));
			category.setCategorySort(jcategory.optInt("categorySort"));
			category.setCategoryType(jcategory.optInt("categoryType"));
			// Only type 2 categories are added, so a reply with three categories of types 1, 2 and
			// 2 yields a list of two.
			if (category.getCategoryType() == 2) {
				JSONArray jchannels = jcategory.optJSONArray("channels");
				List<PayChannel> channels = new ArrayList<PayChannel>();
				for (int j = 0; j < jchannels.length(); j++) {
					JSONObject jchannel = jchannels.optJSONObject(j);
					PayChannel channel = new PayChannel();
					channel.setChannelCheckMark(jchannel.optInt("channelCheckMark"));
					channel.setChannelDesc(jchannel.optString("channelDesc"));
					channel.setChannelId(jchannel.optString("channelId"));
					channel.setChannelKey(jchannel.optString("channelKey"));
					channel.setChannelMethod(jchannel.optInt("channelMethod"));
					channel.setChannelName(jchannel.optString("channelName"));
					channel.setChannelSort(jchannel.optInt("channelSort"));
					channel.setChannelType(jchannel.optString("channelType"));
					channel.setEnvironment(jchannel.optInt("environment"));
					channel.setFailedUrl(jchannel.optString("failedUrl"));
					channel.setFindUrl(jchannel.optString("findUrl"));
					channel.setIsCard(jchannel.optInt("isCard"));
					channel.setLogoUrl(jchannel.optString("logoUrl"));
					channel.setMerchantId(jchannel.optString("merchantId"));
					channel.setOther(jchannel.optString("other"));
					channel.setPaymentUrl(jchannel.optString("paymentUrl"));
					channel.setNotifyUrl(jchannel.optString("notifyUrl"));
					channel.setPrice(jchannel.optDouble("price"));
					channel.setPriceChange(jchannel.optInt("priceChage"));
					channel.setPricePointId(jchannel.optString("pricePointId"));
					channel.setPrivateKey(jchannel.optString("privateKey"));
					channel.setPublicKey(jchannel.optString("publicKey"));
					channel.setRefundUrl(jchannel.optString("refundUrl"));
					channel.setReturnUrl(jchannel.optString("returnUrl"));
					channel.setValidateUrl(jchannel.optString("validateUrl"));
					channel.setIsOffline(jchannel.optInt("isOffline"));
                    channel.setTips(jchannel.optString("tips"));
					channel.setCheckType(jchannel.optInt("checkType"));

					// Channels keep the order of the JSON array; no sorting by channelSort happens
					// here.
					channels.add(channel);
				}
				category.setChannels(channels);
				categories.add(category);
			}
		}
		// The list is set even when empty, so the container always receives a list on success.
		channelContainer.setCategories(categories);
	}
}
