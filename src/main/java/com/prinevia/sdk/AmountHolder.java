/*
 * Mutable holder for an integer count and a double rate, both starting at zero, with plain getters
 * and setters.
 */
package com.prinevia.sdk;

public class AmountHolder {
	private int count = 0;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	private double rate = 0d;
	private String tag = "";

	
}
