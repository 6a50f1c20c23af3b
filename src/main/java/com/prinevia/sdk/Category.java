/*
 * A serializable payment category holding its channels, filled through setters. getType and
 * getCategoryType both return categoryType, and getName returns categoryName, so callers using
 * either name see the same value; fields never set stay 0 or null.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {

	private int categoryId;
	private String categoryName;
	private int categorySort;
	private int categoryType;
	private List<PayChannel> channels;

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategorySort(int categorySort) {
		this.categorySort = categorySort;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setChannels(List<PayChannel> channels) {
		this.channels = channels;
	}

	public List<PayChannel> getChannels() {
		return channels;
	}

	public int getType() {
		return categoryType;
	}
	public String getName() {
		return categoryName;
	}
}
