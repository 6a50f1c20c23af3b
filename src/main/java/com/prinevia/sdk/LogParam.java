/*
 * Short JSON key codes for operation parameters and identity fields; codes must stay distinct
 * within an entry, because LogEntry keeps one value per key.
 */
package com.prinevia.sdk;

public enum LogParam {
	AppId("ai"),
	DeviceId("di"),
	MacAddress("mc"),
	IMEI("ii"),
	CountryCode("cc"),
	OperateId("oi"),
	IERR("ie"),
	ChannelType("ch"),
	ExceptionMsg("ex"),
	PrineViaOrderId("od"),
	SerialNumber("sn"),
	BackPressedTimes("bt"),
	HomePressedTimes("ht"),
	WebCheckoutStayTimes("wt"),
	WebCheckoutClickTimes("wc"),
	WebCheckoutZoomTimes("wz"),

	ExtraMsg("em");

	private String code;
	LogParam(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
