/*
 * Serializable purchase description that callers fill through setters and hand to PrineVia.pay or
 * payWithMobile, which put it into the launching Intent. Two boolean flags are kept in
 * int-friendly form: isCpDeal is stored as 0 or 1, and partPay is read back as 1 or 0. toString
 * builds a comma-separated key:value dump that uses the EXTRA_ORDER_ constants as keys.
 */
package com.prinevia.paysdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;

public class Order  implements Serializable{

	/**
	 * These key strings double as the labels in toString.
	 */
	public static final String EXTRA_ORDER_ID = "orderID";
	public static final String EXTRA_ORDER_CURRENCY = "currency";
	public static final String EXTRA_ORDER_AMOUNT = "amount";
	public static final String EXTRA_ORDER_PRODUCT_NAME = "productName";
	public static final String EXTRA_ORDER_COUNTRY = "country";
	public static final String EXTRA_ORDER_USER_NAME = "cpUserName";
	public static final String EXTRA_ORDER_USER_ID = "cpUserId";
	public static final String EXTRA_ORDER_ORDER_TIME = "cpOrderTime";
	public static final String EXTRA_ORDER_APP_SERCRET = "appSecret";
	public static final String EXTRA_ORDER_PRODUCT_DETAIL = "productDetail";
	/**
	 * Starts empty and is returned live by getPriceList, so changes made through the returned list
	 * alter this order; duplicate prices are kept.
	 */
	private ArrayList<Price> priceList = new ArrayList<Price>();
	
	public void addPrice(Price price) {
		priceList.add(price);
	}

	public ArrayList<Price> getPriceList() {
		return priceList;
	}

	private String orderId;
	private String currency;
	private double amount;
	private String productName;
	private String country;
	private String cpUserName;
	private String cpUserId;
	/**
	 * Only 0 or 1 through setIsCpDeal; the default 0 reads as false.
	 */
	private int isCpDeal;
	private String cpOrderTime;
	private String appSecret;
	

	/**
	 * Defaults to an empty string rather than null, so toString prints "productDetail:" when it is
	 * unset.
	 */
	private String productDetail = "";
	/**
	 * Defaults to true, so getPartPay returns 1 unless setPartPay(false) is called.
	 */
	private boolean partPay = true;

	@Override
	public String toString() {
		// With orderId "A1", currency "USD" and amount 9.99 the output starts
		// "orderID:A1,currency:USD,amount:9.99,"; cpUserName and the price list are not included.
		StringBuffer sb = new StringBuffer();
		sb.append(EXTRA_ORDER_ID + ":" + orderId + ",");
		sb.append(EXTRA_ORDER_CURRENCY + ":" + currency + ",");
		sb.append(EXTRA_ORDER_AMOUNT + ":" + amount + ",");
		sb.append(EXTRA_ORDER_PRODUCT_NAME + ":" + productName + ",");
		sb.append(EXTRA_ORDER_COUNTRY + ":" + country + ",");
		sb.append(EXTRA_ORDER_USER_ID + ":" + cpUserId + ",");
		sb.append("isCpDeal" + ":" + isCpDeal + ",");
		sb.append(EXTRA_ORDER_ORDER_TIME + ":" + cpOrderTime + ",");
		sb.append(EXTRA_ORDER_APP_SERCRET + ":" + appSecret + ",");
		sb.append("partPay" + ":" + partPay + ",");
		sb.append(EXTRA_ORDER_PRODUCT_DETAIL + ":" + productDetail);
		return sb.toString();
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getOrderID() {
		return orderId;
	}

	public void setOrderID(String orderID) {
		this.orderId = orderID;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCpOrderTime() {
		return cpOrderTime;
	}

	public void setCpOrderTime(String cpOrderTime) {
		this.cpOrderTime = cpOrderTime;
	}

	public String getCpUserId() {
		return cpUserId;
	}

	public void setCpUserId(String cpUserId) {
		this.cpUserId = cpUserId;
	}

	public int getIsCpDealValue() {
		return isCpDeal;
	}
	
	/**
	 * True only when the stored value is exactly 1.
	 */
	public boolean getIsCpDeal() {
		return isCpDeal == 1;
	}

	public void setIsCpDeal(boolean isCpDeal) {
		this.isCpDeal = isCpDeal ? 1 : 0;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProductDetail() {
		return productDetail;
	}

	public void setProductDetail(String productDetail) {
		this.productDetail = productDetail;
	}

	public void setPartPay(boolean partPay) {
		this.partPay = partPay;
	}

	public int getPartPay() {
		return partPay ? 1 : 0;
	}
	
	public String getCpUserName() {
		return cpUserName;
	}

	public void setCpUserName(String cpUserName) {
		this.cpUserName = cpUserName;
	}

}
