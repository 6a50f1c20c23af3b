/*
 * Holds the top-up offer for one country: its country, currency, a price and its categories, each
 * set through a setter. getAmount returns the price field, which stays 0.0 until setPrice is
 * called; categories stays null until set.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

public class ChannelContainer implements Serializable {

	private String country;
	private int countryStyle;
	private String currency;
	private double price;
	private List<Category> categories;

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public void setCountryStyle(int countryStyle) {
		this.countryStyle = countryStyle;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<Category> getCategories() {
		return categories;
	}



	public double getAmount() {
		return price;
	}
}
