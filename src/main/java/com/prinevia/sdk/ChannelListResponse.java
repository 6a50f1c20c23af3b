/*
 * Parses the channel list reply into a country, a currency, one category with its channels, and
 * product lists. Only the constructor fills the fields. A reply whose code is not 0, or that lacks
 * data or data.category, leaves every getter returning null. Products are parsed the same way at
 * the top level and for each channel, and each channel becomes a PayChannel.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top-up channels: {"code":0,"data":{"country","currency","category":{"categoryName",
 * "channels":[{channelId,channelType,channelName,logoUrl,isCard,products}]},"products":[…]}}.
 * A failed reply has no category.
 */
public class ChannelListResponse {

	/**
	 * Its fields are set directly by the outer constructor. channels starts empty, so a category
	 * with no channels gives an empty list, never null.
	 */
	public static class Category {
		private String name;
		private List<PayChannel> channels = new ArrayList<PayChannel>();

		public String getName() {
			return name;
		}

		public List<PayChannel> getChannels() {
			return channels;
		}
	}

	/** A number of wallet tokens for a price. */
	public static class Product implements Serializable {
		private final int tokenCount;
		private final double price;
		private final int tokenSetId;

		/**
		 * Missing keys fall back to defaults: optInt gives 0, and optDouble gives NaN for a
		 * missing price.
		 */
		Product(JSONObject json) {
			tokenCount = json.optInt("cyToken");
			price = json.optDouble("price");
			tokenSetId = json.optInt("cytokenSetId");
		}

		public int getTokenCount() {
			return tokenCount;
		}

		public double getPrice() {
			return price;
		}

		public int getTokenSetId() {
			return tokenSetId;
		}
	}

	private String country;
	private String currency;
	private Category category;
	private List<Product> products;

	public ChannelListResponse(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject data = root.optJSONObject("data");
		// A missing code counts as -1, so it fails this check like any other non-zero code.
		if (root.optInt("code", -1) != 0 || data == null || data.optJSONObject("category") == null) {
			return;
		}
		country = data.optString("country");
		currency = data.optString("currency");
		products = parseProducts(data.optJSONArray("products"));
		// This cannot throw, because the check above already made sure category is an object.
		JSONObject jcategory = data.getJSONObject("category");
		category = new Category();
		category.name = jcategory.optString("categoryName");
		JSONArray jchannels = jcategory.optJSONArray("channels");
		// A missing channels array is treated as empty.
		for (int i = 0; jchannels != null && i < jchannels.length(); i++) {
			// getJSONObject throws JSONException when an element is not an object, and that ends
			// the whole parse.
			JSONObject jchannel = jchannels.getJSONObject(i);
			PayChannel channel = new PayChannel();
			channel.setChannelId(jchannel.optString("channelId"));
			channel.setChannelType(jchannel.optString("channelType"));
			channel.setChannelName(jchannel.optString("channelName"));
			channel.setLogoUrl(jchannel.optString("logoUrl"));
			channel.setIsCard(jchannel.optInt("isCard"));
			channel.setProducts(parseProducts(jchannel.optJSONArray("products")));
			category.channels.add(channel);
		}
	}

	private static List<Product> parseProducts(JSONArray list) throws JSONException {
		List<Product> result = new ArrayList<Product>();
		// A null array yields an empty list, so after a successful parse getProducts and each
		// channel's products are never null.
		for (int i = 0; list != null && i < list.length(); i++) {
			result.add(new Product(list.getJSONObject(i)));
		}
		return result;
	}

	public String getCountry() {
		return country;
	}

	public String getCurrency() {
		return currency;
	}

	public Category getCategory() {
		return category;
	}

	public List<Product> getProducts() {
		return products;
	}
}
