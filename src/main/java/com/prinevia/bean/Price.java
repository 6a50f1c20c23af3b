package com.prinevia.bean;

import java.io.Serializable;

/** A price of the order for one country; "DEFAULT" matches any country. */
public class Price implements Serializable {

	private String country;
	private String currency;
	private double amount;
	private String productName;

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAmount() {
		return amount;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

}
