package com.prinevia.paysdk;

public enum Environment {
	SANDBOX(0), LIVE(1);

	private final int code;

	Environment(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
