/*
 * Holds the parsed data of a pre-order reply. It is filled through the setters and read through
 * getters, many of which have a different name from the field they return, and several of which
 * share one field. Integer flags become booleans by comparing with 1, so an unset flag (0) or any
 * other value reads as false. Nothing here validates or converts the numbers; each getter returns
 * exactly what its setter stored. Being Serializable, the whole object can be handed on as one
 * value.
 */
package com.prinevia.sdk;

import java.io.Serializable;

/** The pre-order reply's data; getters under the screens' names read the parsed fields. */
public class PayOrderData implements Serializable {

	private String accountId;
	private String cpOrderId;
	private String cyUserId;
	private String orderId;
	private double amount;
	private double localAmount;
	private String currency;
	private String localCurrency;
	/**
	 * Read by both getPrice and getRequiredAmount, so those two always return the same number.
	 */
	private double cyToken;
	private double cyd;
	private int appType;
	private int sdkLogLevel;
	/**
	 * Read by getMaxPollCount, getSuccessRetryCount and getSuccessTimes. sdkFailQueryTimes and
	 * sdkQueryTimePeriod likewise each back three getters, so setting one field changes all three
	 * readings.
	 */
	private int sdkSuccessQueryTimes;
	private int sdkFailQueryTimes;
	private long sdkQueryTimePeriod;
	private int userType;
	private int isTemp;
	private String userName;
	/**
	 * getSignKey, getToken and getPublicKey all return this field.
	 */
	private String publicKey;
	private int isQuestion;
	private int merchantType;
	private double cyTokenAmount;
	private int isBandingCard;
	private int isCombination;
	private int combinationToken;
	private String channelType;
	private String defaultChannelType;
	private int isNeedPrinevia;
	private String email;
	private String phone;
	private int creditCardDisabled;

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setLocalAmount(double localAmount) {
		this.localAmount = localAmount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setLocalCurrency(String localCurrency) {
		this.localCurrency = localCurrency;
	}

	public void setCyToken(double cyToken) {
		this.cyToken = cyToken;
	}

	public void setCyd(double cyd) {
		this.cyd = cyd;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public void setSdkLogLevel(int sdkLogLevel) {
		this.sdkLogLevel = sdkLogLevel;
	}

	public void setSdkSuccessQueryTimes(int sdkSuccessQueryTimes) {
		this.sdkSuccessQueryTimes = sdkSuccessQueryTimes;
	}

	public void setSdkFailQueryTimes(int sdkFailQueryTimes) {
		this.sdkFailQueryTimes = sdkFailQueryTimes;
	}

	public void setSdkQueryTimePeriod(long sdkQueryTimePeriod) {
		this.sdkQueryTimePeriod = sdkQueryTimePeriod;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setIsTemp(int isTemp) {
		this.isTemp = isTemp;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setIsQuestion(int isQuestion) {
		this.isQuestion = isQuestion;
	}

	public void setMerchantType(int merchantType) {
		this.merchantType = merchantType;
	}

	public void setCyTokenAmount(double cyTokenAmount) {
		this.cyTokenAmount = cyTokenAmount;
	}

	public void setIsBandingCard(int isBandingCard) {
		this.isBandingCard = isBandingCard;
	}

	public int getIsBandingCard() {
		return isBandingCard;
	}

	public void setIsCombination(int isCombination) {
		this.isCombination = isCombination;
	}

	public void setCombinationToken(int combinationToken) {
		this.combinationToken = combinationToken;
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	public String getChannelType() {
		return channelType;
	}

	public void setDefaultChannelType(String defaultChannelType) {
		this.defaultChannelType = defaultChannelType;
	}

	public String getDefaultChannelType() {
		return defaultChannelType;
	}

	public void setIsNeedPrinevia(int isNeedPrinevia) {
		this.isNeedPrinevia = isNeedPrinevia;
	}

	public int getIsNeedPrinevia() {
		return isNeedPrinevia;
	}


	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setCreditCardDisabled(int creditCardDisabled) {
		this.creditCardDisabled = creditCardDisabled;
	}

	/**
	 * Returns orderId, the same value getOrderId returns.
	 */
	public String getCyOrderId() {
		return orderId;
	}
	public String getUserId() {
		return cyUserId;
	}
	/**
	 * getBalance returns cyd, while getBalanceAmount returns cyTokenAmount. The two are set
	 * separately and need not match.
	 */
	public double getBalance() {
		return cyd;
	}
	public double getBalanceAmount() {
		return cyTokenAmount;
	}
	public double getPrice() {
		return cyToken;
	}
	public double getRequiredAmount() {
		return cyToken;
	}
	/**
	 * True only for exactly 1. A payload that never set the flag leaves 0, and a value such as 2
	 * also gives false. getCombineLimit reads combinationToken on its own, so it can be non-zero
	 * while this is false.
	 */
	public boolean isCombineEnabled() {
		return isCombination == 1;
	}
	public int getCombineLimit() {
		return combinationToken;
	}
	public boolean isQuestionnaireEnabled() {
		return isQuestion == 1;
	}
	public String getSignKey() {
		return publicKey;
	}
	/**
	 * Same rule as the other flags: only 1 disables credit cards, and 0 after construction leaves
	 * them enabled.
	 */
	public boolean isCreditCardDisabled() {
		return creditCardDisabled == 1;
	}
	public int getMaxPollCount() {
		return sdkSuccessQueryTimes;
	}
	public int getSuccessRetryCount() {
		return sdkSuccessQueryTimes;
	}
	public int getSuccessTimes() {
		return sdkSuccessQueryTimes;
	}
	public int getMaxPartPollCount() {
		return sdkFailQueryTimes;
	}
	public int getFailRetryCount() {
		return sdkFailQueryTimes;
	}
	public int getFailureTimes() {
		return sdkFailQueryTimes;
	}
	/**
	 * Returns the stored value unconverted, and 0 if setSdkQueryTimePeriod was never called.
	 */
	public long getPollInterval() {
		return sdkQueryTimePeriod;
	}
	public long getRetryInterval() {
		return sdkQueryTimePeriod;
	}
	public long getRetryDelay() {
		return sdkQueryTimePeriod;
	}
	public String getToken() {
		return publicKey;
	}

	public String getPublicKey() {
		return publicKey;
	}
}
