/*
 * Short JSON key codes for device and operation fields; several match LogParam codes, so both
 * enums write the same keys.
 */
package com.prinevia.sdk;

public enum LogKey {
	AppId("ai"),
	DeviceId("di"),
	MacAddress("mc"),
	IMEI("ii"),
	OSVersion("os"),
	Network("nw"),
    ScreenSize("ss"),
    PixelScale("ps"),
    DeviceBand("db"),
	TimeZone("tz"),
	ClientTime("ct"),
	DeviceModel("mo"),
    Operations("op"),

	OPerateType("tp");

	private String code;
	LogKey(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
