/*
 * Serializable outcome of a payment, pairing the PaymentState with the original Order and the
 * amount, currency, rate and channel actually used, plus two identifier strings.
 * PrineVia.verifyOrder sends one into the payment screen as an Intent extra.
 */
package com.prinevia.paysdk;

import com.prinevia.sdk.PayChannel;

import java.io.Serializable;

public class PaymentResult implements Serializable {

	private PaymentState paymentState;
	private Order order;

	private String realCurrency;
	private double realAmount;

	private String cyOrderId;

	private String operateId;

	private double rate;

	private PayChannel channel;

	public PayChannel getChannel() {
		return channel;
	}

	public void setChannel(PayChannel channel) {
		this.channel = channel;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getOperateId() {
		return operateId;
	}

	public void setOperateId(String operateId) {
		this.operateId = operateId;
	}

	public String getCyOrderId() {
		return cyOrderId;
	}

	public void setCyOrderId(String cyOrderId) {
		this.cyOrderId = cyOrderId;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public String getRealCurrency() {
		return realCurrency;
	}

	public void setRealCurrency(String realCurrency) {
		this.realCurrency = realCurrency;
	}

	public double getRealAmount() {
		return realAmount;
	}

	public void setRealAmount(double realAmount) {
		this.realAmount = realAmount;
	}

	public PaymentState getPaymentState() {
		return paymentState;
	}

	public void setPaymentState(PaymentState paymentState) {
		this.paymentState = paymentState;
	}
	
	/**
	 * Parses a numeric string, so "12.50" becomes 12.5. An unparsable string prints a stack trace
	 * and leaves the prior value (0.0 if never set), while null throws NullPointerException, which
	 * is not caught.
	 */
	public void setRealAmount(String realAmount) {
		try {
			this.realAmount = Double.parseDouble(realAmount);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

}
