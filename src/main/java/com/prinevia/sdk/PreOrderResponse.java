/*
 * Parses a pre-order reply into the receivable amount, currency, CYD and cyTokenAmount values,
 * plus a ChannelContainer of payment categories. A non-zero code stops after code and msg, leaving
 * channelContainer null and the numbers at their defaults. Unlike PayOrderResponse, the container
 * is read from inside data. Its category and channel parsing is the same and keeps only categories
 * of type 2.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreOrderResponse implements Serializable {
    /**
     * code and msg have no getters here, so callers see a failed reply only through the null
     * channelContainer.
     */
    private int code;
    private String msg;
    private ChannelContainer channelContainer;
    private double receivableAmount;
    private double cyd;
    private String currency;

    /**
     * All parsing happens in the constructor; malformed JSON reaches the caller as a
     * JSONException.
     */
    public PreOrderResponse(String response) throws JSONException {
        parseJson(response);
    }

    public ChannelContainer getChannelContainer() {
        return channelContainer;
    }

    public double getReceivableAmount() {
        return receivableAmount;
    }

    public double getCyd() {
        return cyd;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Stays 0.0 when code is non-zero. On success it is overwritten, becoming NaN if the key is
     * absent.
     */
    private double cyTokenAmount = 0.0;
    public double getCyTokenAmount() {
        return cyTokenAmount;
    }

    private void parseJson(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        code = root.optInt("code");
        msg = root.optString("msg");
        if (code != 0) {
            return;
        }
        // Missing keys give an empty string, 0 or NaN, so amounts absent from the reply read as
        // NaN, not 0.
        JSONObject jdata = root.optJSONObject("data");
        receivableAmount = jdata.optDouble("receivableAmount");
        cyd = jdata.optDouble("CYD");
        cyTokenAmount = jdata.optDouble("cyTokenAmount");
        currency = jdata.optString("currency");

        // The container exists on every successful parse, created before its JSON is read.
        channelContainer = new ChannelContainer();
        JSONObject jchannelContainer = jdata.optJSONObject("channelContainer");
        channelContainer.setCountry(jchannelContainer.optString("country"));
        channelContainer.setCountryStyle(jchannelContainer.optInt("countryStyle"));
        channelContainer.setCurrency(jchannelContainer.optString("currency"));
        channelContainer.setPrice(jchannelContainer.optDouble("price"));

        // The keys "categorys" and "categorId" are spelled as the reply spells them and must be
        // kept that way.
        JSONArray jcategories = jchannelContainer.optJSONArray("categorys");
        List<Category> categories = new ArrayList<Category>();

        for (int i = 0; i < jcategories.length(); i++) {
            JSONObject jcategory = jcategories.optJSONObject(i);
            Category category = new Category();
            category.setCategoryId(jcategory.optInt("categorId"));
            category.setCategoryName(jcategory.optString("categoryName"));
            category.setCategorySort(jcategory.optInt("categorySort"));
            category.setCategoryType(jcategory.optInt("categoryType"));
            // Categories of other types are dropped along with their channels. A type 2 category
            // with an empty channels array is still kept, with an empty list.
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

                    // Channels are added in array order, unsorted.
                    channels.add(channel);
                }
                category.setChannels(channels);
                categories.add(category);
            }
        }
        // Set even when no category qualified, giving an empty list.
        channelContainer.setCategories(categories);
    }
}
