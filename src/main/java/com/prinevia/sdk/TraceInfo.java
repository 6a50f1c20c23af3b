/*
 * Holds the outcome of a trace call. It carries a result code and message, plus a serial, amount,
 * currency and country that are filled only when the reply has a data object. TraceTask fills it
 * through the setters, and callers read it back through the getters.
 */
package com.prinevia.sdk;

import java.io.Serializable;

/** A payment trace: the serial that ties a channel payment to the order. */
public class TraceInfo implements Serializable {

	private int code;
	private String message;
	private String serialNumber;
	private double amount;
	private String currency;
	private String countryCode;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAmount() {
		return amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Only code 0 counts as success. TraceTask stores -1 when the reply has no code, so a missing
	 * code reads as failure.
	 */
	public boolean isSuccess() {
		return code == 0;
	}
	/**
	 * These four getters all return serialNumber, so each gives the same serial.
	 */
	public String getSerialId() {
		return serialNumber;
	}
	public String getTraceCode() {
		return serialNumber;
	}
	public String getTraceId() {
		return serialNumber;
	}
	public String getRefCode() {
		return serialNumber;
	}
}
