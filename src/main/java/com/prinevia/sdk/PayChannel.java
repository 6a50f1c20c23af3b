/*
 * Setters fill the fields one at a time. ChannelListResponse, for example, sets only the id, type,
 * name, logo, card flag and products, leaving the rest null or 0. Most getters are aliases that
 * return a shared field, and getAmount is the only derived value, chosen from three sources.
 * Serializing a PayChannel also serializes its product list, whose Product elements are
 * Serializable.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

/** A payment channel of the pre-order. Several screens read one parsed value under names of their own. */
public class PayChannel implements Serializable {

	private int channelCheckMark;
	private String channelDesc;
	private String channelId;
	private String channelKey;
	private int channelMethod;
	private String channelName;
	private int channelSort;
	private String channelType;
	private int environment;
	private String failedUrl;
	private String findUrl;
	private int isCard;
	private String logoUrl;
	private String merchantId;
	private String other;
	private String paymentUrl;
	private String notifyUrl;
	private double price;
	private int priceChange;
	private String pricePointId;
	private String privateKey;
	private String publicKey;
	private String refundUrl;
	private String returnUrl;
	private String validateUrl;
	private int isOffline;
	private String tips;
	private int checkType;
	private String extraInfo;
	/**
	 * Starts as "", so getSource is not null unless setSource(null) is called.
	 */
	private String source = "";
	private double payAmount;

	public void setChannelCheckMark(int channelCheckMark) {
		this.channelCheckMark = channelCheckMark;
	}

	public void setChannelDesc(String channelDesc) {
		this.channelDesc = channelDesc;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelKey(String channelKey) {
		this.channelKey = channelKey;
	}

	public void setChannelMethod(int channelMethod) {
		this.channelMethod = channelMethod;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelSort(int channelSort) {
		this.channelSort = channelSort;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	public int getEnvironment() {
		return environment;
	}

	public void setFailedUrl(String failedUrl) {
		this.failedUrl = failedUrl;
	}

	public String getFailedUrl() {
		return failedUrl;
	}

	public void setFindUrl(String findUrl) {
		this.findUrl = findUrl;
	}

	public void setIsCard(int isCard) {
		this.isCard = isCard;
	}

	public int getIsCard() {
		return isCard;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getOther() {
		return other;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public void setPriceChange(int priceChange) {
		this.priceChange = priceChange;
	}

	public void setPricePointId(String pricePointId) {
		this.pricePointId = pricePointId;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setRefundUrl(String refundUrl) {
		this.refundUrl = refundUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setValidateUrl(String validateUrl) {
		this.validateUrl = validateUrl;
	}

	public void setIsOffline(int isOffline) {
		this.isOffline = isOffline;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Also overwrites amount, so whichever of setPayAmount and setReceivableAmount runs last wins.
	 * For example, setPayAmount(5.0) followed by setReceivableAmount(4.5) makes getAmount return
	 * 4.5.
	 */
	public void setPayAmount(double payAmount) {
		this.payAmount = payAmount;
		this.amount = payAmount;
	}

	/**
	 * -1 means not set, and it is assigned at construction even though the field is declared after
	 * the methods. Any value of 0 or more, including 0, takes precedence in getAmount.
	 */
	private double amount = -1;
	private List<ChannelListResponse.Product> products;

	public void setProducts(List<ChannelListResponse.Product> products) {
		this.products = products;
	}

	public List<ChannelListResponse.Product> getProducts() {
		return products;
	}

	/**
	 * Sets only amount and leaves payAmount as it was.
	 */
	public void setReceivableAmount(double amount) {
		this.amount = amount;
	}
	public double getAmount() {
		// The order is amount if 0 or more, then payAmount if above 0, then price. With amount -1,
		// payAmount 0 and price 9.99, the result is 9.99. setPayAmount(-2) also sets amount to -2,
		// so that case falls through to price as well.
		return amount >= 0 ? amount : payAmount > 0 ? payAmount : price;
	}
	/**
	 * getChannelCode, getCode and getChannelType all return channelType.
	 */
	public String getChannelCode() {
		return channelType;
	}
	public String getCode() {
		return channelType;
	}
	public String getName() {
		return channelName;
	}
	public String getIconUrl() {
		return logoUrl;
	}
	public int getPriceMode() {
		return priceChange;
	}
	/**
	 * getKey and getDeveloperPayload both return channelKey.
	 */
	public String getKey() {
		return channelKey;
	}
	/**
	 * getPayUrl and getRequestUrl both return paymentUrl.
	 */
	public String getPayUrl() {
		return paymentUrl;
	}
	public String getRequestUrl() {
		return paymentUrl;
	}
	/**
	 * Returns notifyUrl, not returnUrl, which has its own getter.
	 */
	public String getBackUrl() {
		return notifyUrl;
	}
	public String getSecretKey() {
		return privateKey;
	}
	public String getPricePoint() {
		return pricePointId;
	}
	public boolean isOffline() {
		// Only exactly 1 counts as offline; 0, 2 or any other value gives false.
		return isOffline == 1;
	}
	public int getPayMode() {
		return channelMethod;
	}
	public int getDisplayMode() {
		return checkType;
	}
	public String getLoadingMessage() {
		return tips;
	}
	public String getChannelParam() {
		return channelDesc;
	}
	public String getDeveloperPayload() {
		return channelKey;
	}
	/**
	 * getExtra, getExtraData, getGatewayConfig and getConfig all return the same other field.
	 */
	public String getExtra() {
		return other;
	}
	public String getExtraData() {
		return other;
	}
	public String getGatewayConfig() {
		return other;
	}
	public String getConfig() {
		return other;
	}
	/**
	 * getPaymentForm, getCardData and getExtraInfo all return extraInfo.
	 */
	public String getPaymentForm() {
		return extraInfo;
	}
	public String getCardData() {
		return extraInfo;
	}
}
